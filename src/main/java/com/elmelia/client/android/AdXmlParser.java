/*
 * Collects the text of a fixed set of ad elements from one XML response into a ClientInfo and
 * passes it to an AdParseListener. Each tracked element has a flag that startElement sets and
 * endElement clears, and characters appends text to the field whose flag is set. The result counts
 * as parsed only if an xhtml element closed. endDocument reports the result, and if the SAX parser
 * throws, parse reports whatever was collected so far.
 */
package com.elmelia.client.android;

import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

final class AdXmlParser extends DefaultHandler
{
  /**
   * Null until startDocument runs, so a parse that fails before then reports null info.
   */
  private ClientInfo cInfo = null;
  private AdParseListener listener;
  /**
   * Nothing resets these flags or xhtmlComplete between documents, so each parse needs a new
   * instance, which AdFetcher provides.
   */
  private boolean inXhtml;
  private boolean inTransparentView;
  private boolean inSkipLocation;
  private boolean inBarLocation;
  private boolean inTitle;
  private boolean inAnimation;
  private boolean inAlpha;
  private boolean inSkipAs;
  /**
   * Set only when an xhtml end tag is seen; it becomes the parsed flag, so the other elements are
   * optional.
   */
  private boolean xhtmlComplete;

  public final void parse(InputStream stream, AdParseListener parseListener)
  {
    this.listener = parseListener;
    try
    {
      SAXParserFactory parserFactory = SAXParserFactory.newInstance();
      // startElement and endElement match on localName, which only a namespace-aware parser fills.
      parserFactory.setNamespaceAware(true);
      SAXParser parser = parserFactory.newSAXParser();
      XMLReader xmlReader = parser.getXMLReader();
      InputSource source = new InputSource(stream);
      // external entities resolve to empty content
      xmlReader.setEntityResolver(new EntityResolver()
      {
        public InputSource resolveEntity(String publicId, String systemId)
        {
          return new InputSource(new StringReader(""));
        }
      });
      xmlReader.setContentHandler(this);
      xmlReader.parse(source);
      return;
    }
    catch (Exception exception)
    {
      Elmelia.Logger.debug(this, "XML Parsing Exception in  initParser = " + exception);
      // A failure mid-document may come after the xhtml element closed, so a document that breaks
      // after it still reports parsed with partial info.
      this.listener.onAdParsed(this.xhtmlComplete, this.cInfo);
    }
  }

  @Override
  public final void startDocument()
  {
    this.cInfo = new ClientInfo();
  }

  @Override
  public final void startElement(String uri, String localName, String qName, Attributes attributes)
    throws SAXException
  {
    // Names match case-sensitively, for example vdoTitle but vdotransparentview; each start resets
    // its field to an empty string, so a repeated element keeps only its last text.
    if (localName.equals("xhtml"))
    {
      this.inXhtml = true;
      this.cInfo.xhtml = "";
    }
    else if (localName.equals("vdotransparentview"))
    {
      this.inTransparentView = true;
      this.cInfo.transparentView = "";
    }
    else if (localName.equals("vdoTitle"))
    {
      this.inTitle = true;
      this.cInfo.title = "";
    }
    else if (localName.equals("vdoskLoc"))
    {
      this.inSkipLocation = true;
      this.cInfo.closeButtonLocation = "";
    }
    else if (localName.equals("vdoBarLoc"))
    {
      this.inBarLocation = true;
      this.cInfo.barLocation = "";
    }
    else if (localName.equals("vdoAnim"))
    {
      this.inAnimation = true;
      this.cInfo.animationId = "";
    }
    else if (localName.equals("vdoAlpha"))
    {
      this.inAlpha = true;
      this.cInfo.alpha = "";
    }
    else if (localName.equals("skipas"))
    {
      this.inSkipAs = true;
      this.cInfo.skipAfter = "";
    }
  }

  @Override
  public final void endElement(String uri, String localName, String qName)
    throws SAXException
  {
    if (localName.equals("xhtml"))
    {
      this.inXhtml = false;
      this.xhtmlComplete = true;
    }
    else if (localName.equals("vdotransparentview"))
    {
      this.inTransparentView = false;
    }
    else if (localName.equals("vdoTitle"))
    {
      this.inTitle = false;
    }
    else if (localName.equals("vdoskLoc"))
    {
      this.inSkipLocation = false;
    }
    else if (localName.equals("vdoBarLoc"))
    {
      this.inBarLocation = false;
    }
    else if (localName.equals("vdoAnim"))
    {
      this.inAnimation = false;
    }
    else if (localName.equals("vdoAlpha"))
    {
      this.inAlpha = false;
    }
    else if (localName.equals("skipas"))
    {
      this.inSkipAs = false;
    }
  }

  @Override
  public final void characters(char[] ch, int start, int length)
    throws SAXException
  {
    // SAX may split one text node across several calls, so the text is appended. When flags
    // overlap, the first match wins, so text nested inside xhtml goes to xhtml.
    if (this.inXhtml)
      this.cInfo.xhtml = this.cInfo.xhtml.concat(new String(ch, start, length));
    else if (this.inTransparentView)
      this.cInfo.transparentView = this.cInfo.transparentView.concat(new String(ch, start, length));
    else if (this.inTitle)
      this.cInfo.title = this.cInfo.title.concat(new String(ch, start, length));
    else if (this.inSkipLocation)
      this.cInfo.closeButtonLocation = this.cInfo.closeButtonLocation.concat(new String(ch, start, length));
    else if (this.inBarLocation)
      this.cInfo.barLocation = this.cInfo.barLocation.concat(new String(ch, start, length));
    else if (this.inAnimation)
      this.cInfo.animationId = this.cInfo.animationId.concat(new String(ch, start, length));
    else if (this.inAlpha)
      this.cInfo.alpha = this.cInfo.alpha.concat(new String(ch, start, length));
    else if (this.inSkipAs)
      this.cInfo.skipAfter = this.cInfo.skipAfter.concat(new String(ch, start, length));
  }

  @Override
  public final void endDocument()
  {
    // Elements that never appeared leave their fields null, and onAdParsed passes those nulls on
    // into the bundle.
    this.listener.onAdParsed(this.xhtmlComplete, this.cInfo);
  }

  interface AdParseListener
  {
    void onAdParsed(boolean parsed, ClientInfo info);
  }
}
