package com.jaltemex.db.impl.rss;

import com.pelvera.android.utils.Utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SaxFeedParser {
     private final URL urlFeed;
     private final boolean bIsFile;
     private final String sPath;

     public SaxFeedParser(String _sPath) {
          urlFeed = getFeedUrl(_sPath);
          bIsFile = (urlFeed == null);
          sPath = _sPath;
     }

     public static List<Message> parse(String _sPath) throws IOException,
          SAXException, ParserConfigurationException {
          return new SaxFeedParser(_sPath).parse();
     }

     private List<Message> parse() throws ParserConfigurationException,
     SAXException, IOException {
          final SAXParserFactory factory = SAXParserFactory.newInstance();
          // RssHandler matches local names, which parsers only report with namespaces on.
          factory.setNamespaceAware(true);
          // Feeds may come from untrusted sources, so external entities are not resolved
          try {
               factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
               factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
          } catch (ParserConfigurationException | SAXException e) {
               // Parser without support for these features, keep its defaults
          }
          final SAXParser parser = factory.newSAXParser();
          final RssHandler handler = new RssHandler();

          InputStream is = null;
          try {
               is = getInputStream();
               // No encoding is set on the InputSource, so the parser decodes the bytes as the
               // XML declaration (or its absence, UTF-8) says.
               InputSource oInputsource = new InputSource(is);
               parser.parse(oInputsource, handler);
          } finally {
               // Runs even when parsing throws. is is still null if opening the stream failed.
               Utils.closeSafely(is);
          }
          // Reached only after a complete parse. A parse error propagates and no partial list is
          // returned.
          return handler.getMessages();
     }

     private URL getFeedUrl(String _sPath) {
          try {
               return new URL(_sPath);
          } catch (MalformedURLException e) {
               return null;
          }
     }

     private InputStream getInputStream() throws IOException {
          if (bIsFile)
               return new FileInputStream(sPath);
          else
               return urlFeed.openConnection().getInputStream();
     }
}
