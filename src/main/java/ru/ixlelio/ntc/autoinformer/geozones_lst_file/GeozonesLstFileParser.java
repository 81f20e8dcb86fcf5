/*
 * Turns a hex string into a GeozonesLstFile. The hex is decoded to bytes and read as windows-1251
 * text. A SAX handler then appends one RouteTag per Route element and one StopTag per kept Stop
 * element. Each stop takes the id of the most recently opened route, so document order decides
 * which route a stop belongs to.
 */
package ru.ixlelio.ntc.autoinformer.geozones_lst_file;

import com.google.common.io.BaseEncoding;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.Charset;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class GeozonesLstFileParser {

  public static GeozonesLstFile parse(final String dataHex) throws Exception {
    // Upper-casing lets lowercase hex through. Odd length or non-hex characters make decode throw
    // IllegalArgumentException, which the catch below does not wrap.
    byte[] data = BaseEncoding.base16().decode(dataHex.toUpperCase());
    String xml = new String(data, Charset.forName("windows-1251"));
    // The text is re-encoded with the platform default charset, and the InputStreamReader below
    // decodes with that same default.
    byte[] xmlbuf = xml.getBytes();

    try (InputStream is = new ByteArrayInputStream(xmlbuf)) {
      SAXParserFactory factory = SAXParserFactory.newInstance();
      SAXParser saxParser = factory.newSAXParser();
      InputSource source = new InputSource(new InputStreamReader(is));
      GeozonesLstFile geozonesLstFile = new GeozonesLstFile();
      saxParser.parse(source, new GeozonesLstFileHandler(geozonesLstFile));
      return geozonesLstFile;
    } catch (IOException | ParserConfigurationException | SAXException ex) {
      // Parser and I/O failures are rethrown as a plain Exception with the original failure as
      // cause.
      throw new Exception(ex);
    }
  }

  private static class GeozonesLstFileHandler extends DefaultHandler {
    private final GeozonesLstFile geozonesLstFile;
    /**
     * Stays null until the first Route element, so stops that come before any route get a null
     * route id.
     */
    private String currentRouteId;

    GeozonesLstFileHandler(GeozonesLstFile geozonesLstFile) {
      this.geozonesLstFile = geozonesLstFile;
    }

    // External entities are never loaded
    @Override
    public InputSource resolveEntity(String publicId, String systemId) {
      return new InputSource(new StringReader(""));
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {

      // Attributes missing from the element reach the tag as null.
      if ("Route".equals(qName)) {
        this.currentRouteId = attributes.getValue("id");

        RouteTag routeTag = new RouteTag(
                this.currentRouteId,
                attributes.getValue("begin"),
                attributes.getValue("end"),
                attributes.getValue("number"),
                attributes.getValue("char"),
                attributes.getValue("setsnd"),
                attributes.getValue("flags"),
                attributes.getValue("countStop")
        );

        geozonesLstFile.getRouteTagList().add(routeTag);

      }

      if ("Stop".equals(qName)) {
        String type = attributes.getValue("type");
        // Stops with type "1" are dropped, while a stop with no type attribute (null) is kept.
        if (!"1".equals(type)) {
          StopTag stopTag = new StopTag(
                  type,
                  attributes.getValue("title"),
                  attributes.getValue("number"),
                  attributes.getValue("zoneid"),
                  currentRouteId
          );

          geozonesLstFile.getStopTagList().add(stopTag);
        }
      }
    }
  }
}
