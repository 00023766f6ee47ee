/*
 * Tests for the two pieces the document service's answers pass through. PureSoapInputStream
 * filters a raw multipart-style answer down to its SOAP envelope, and a namespace-aware SAX reader
 * must then parse that output into MyDocumentsListParser. FileSoapParser receives Base64 text in
 * uneven SAX character chunks and must write exactly the decoded bytes to its file, ignoring the
 * whitespace around the result element.
 */
package com.welvibex.premset.webservice.tasks;

import static org.junit.Assert.*;

import com.welvibex.premset.PremsetAppBase;
import com.welvibex.premset.webservice.parsers.FileSoapParser;
import com.welvibex.premset.webservice.parsers.MyDocumentsListParser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Random;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.AttributesImpl;

/** The rules the document service's answers rest on: the SOAP envelope filter and the Base64 file parser. */
public class SoapStreamsTest extends PremsetAppBase {

    @Test
    public void pureSoapStreamDropsBytesAroundEnvelope() throws Exception {
        String envelope = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<list><return><docId>7</docId><title>Guide</title></return></list></soap:Body></soap:Envelope>";
        // The envelope sits between a part header and a trailing boundary, as in a multipart
        // answer.
        byte[] answer = ("Content-Id: <root.message@cxf.apache.org>\r\n\r\n" + envelope + "\r\n--uuid:3b2e--\r\n")
                .getBytes(StandardCharsets.UTF_8);
        // a reader may ask for the bytes at any offset of its buffer
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Offset 3 checks that the stream writes at the offset it is given rather than at the
        // start of the buffer.
        for (int offset : new int[] {0, 3}) {
            InputStream in = new PureSoapInputStream(new ByteArrayInputStream(answer));
            out.reset();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer, offset, buffer.length - offset)) != -1; ) {
                out.write(buffer, offset, n);
            }
            String filtered = out.toString("UTF-8");
            // The output must open with an XML comment and end exactly with the envelope, so the
            // header is not read as markup and the boundary is gone.
            assertTrue(filtered, filtered.startsWith("<!--") && filtered.endsWith(envelope));
        }

        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace awareness lets the soap: prefixes resolve as the parser expects.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        MyDocumentsListParser parser = new MyDocumentsListParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new ByteArrayInputStream(out.toByteArray())));
        // The document is looked up by 7, its docId in the envelope.
        assertEquals("Guide", parser.getDocuments().get(7).getDocTitle());
    }

    @Test
    public void fileParserDecodesBase64SplitAcrossCalls() throws Exception {
        byte[] content = new byte[1000];
        // A fixed seed gives the same content on every run.
        new Random(1).nextBytes(content);
        // Five filler characters make the chunks start at index 5, so the parser must honour a
        // nonzero start.
        char[] text = ("....." + Base64.getEncoder().encodeToString(content)).toCharArray();
        File file = temporaryFolder.newFile("file.pdf");
        FileSoapParser parser = new FileSoapParser(file);
        // the text around the result element is not the file's
        parser.characters("\n  ".toCharArray(), 0, 3);
        parser.startElement("", "return", "return", new AttributesImpl());
        // Lengths that are not multiples of 4 split Base64 groups across calls; 1000 bytes encode
        // to 1336 characters, and the first 7-character piece leaves 3 characters of its second
        // group for the next call.
        int[] pieces = {7, 13, 1, 250, 2, 3};
        int start = 5;
        for (int i = 0; start < text.length; i++) {
            // The last piece is cut to what remains of the text.
            int length = Math.min(pieces[i % pieces.length], text.length - start);
            parser.characters(text, start, length);
            start += length;
        }
        parser.endElement("", "return", "return");
        // Whitespace after the element must not reach the file either.
        parser.characters("\n  ".toCharArray(), 0, 3);
        parser.characters("\n".toCharArray(), 0, 1);
        assertArrayEquals(content, Files.readAllBytes(file.toPath()));
    }
}
