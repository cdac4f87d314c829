package com.google.api.client.calendar;

import com.zenderel.android.smarteralarm.Namespace;
import com.google.api.client.googleapis.GoogleUrl;
import com.google.api.client.googleapis.xml.atom.AtomPatchRelativeToOriginalContent;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.util.DataUtil;
import com.google.api.client.util.Key;
import com.google.api.client.xml.atom.AtomContent;

import java.io.IOException;
import java.util.List;

/**
 * An Atom entry. Insert and patch parse the server's answer into the entry's own class.
 */
public class Entry implements Cloneable {

  @Key("@gd:etag")
  public String etag;

  @Key("link")
  public List<Link> links;

  public static class Link {
    @Key("@rel")
    public String rel;

    @Key("@href")
    public String href;
  }

  /**
   * A deep copy, of the same class as this entry.
   */
  @Override
  public Entry clone() {
    return DataUtil.clone(this);
  }

  public Entry executeInsert(HttpTransport transport, GoogleUrl feedUrl) throws IOException {
    HttpRequest request = transport.buildPostRequest();
    request.url = feedUrl;
    AtomContent content = new AtomContent();
    content.namespaceDictionary = Namespace.DICTIONARY;
    content.entry = this;
    request.content = content;
    return request.execute().parseAs(getClass());
  }

  /**
   * Sends only what differs from original to original's edit link, on condition of its etag.
   */
  public Entry executePatchRelativeToOriginal(HttpTransport transport, Entry original) throws IOException {
    HttpRequest request = transport.buildPatchRequest();
    for (Link link : original.links) {
      if ("edit".equals(link.rel)) {
        request.setUrl(link.href);
      }
    }
    request.headers.ifMatch = original.etag;
    AtomPatchRelativeToOriginalContent content = new AtomPatchRelativeToOriginalContent();
    content.namespaceDictionary = Namespace.DICTIONARY;
    content.originalEntry = original;
    content.patchedEntry = this;
    request.content = content;
    return request.execute().parseAs(getClass());
  }
}
