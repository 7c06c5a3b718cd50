/*
 * Parses the protocol minor version from the first argument, prepares a key container, a SMEV
 * service on PORT and a file on the FTP host, then drives two rounds between two messagers built
 * on the same WSDL and signer. In the first round a request gets an FTP attachment, is answered,
 * and each side acknowledges what it received; in the second the recipient rejects the request
 * instead. Each poll comes after the send it expects, and each ack uses the id of a message
 * already received.
 */
package ru.bravitra.smev3.example;

import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import ru.bravitra.smev3.AttachmentFTP;
import ru.bravitra.smev3.FtpHost;
import ru.bravitra.smev3.KeyContainers;
import ru.bravitra.smev3.ProtocolVersions;
import ru.bravitra.smev3.SMEV3MessageContext;
import ru.bravitra.smev3.SMEV3Messager;
import ru.bravitra.smev3.SMEV3SendingContext;
import ru.bravitra.smev3.Signer;
import ru.bravitra.smev3.SignerProvider;
import ru.bravitra.smev3.stub.SmevBroker;

/**
 * Runs the library against the stand-ins: java Example 1.1|1.2|1.3. It does the host's part (the
 * stand-in JCP provider with a key container, the stand-in SMEV service, an FTP server on
 * 127.0.0.1:21, which needs root), then exchanges messages as a caller of the library does.
 */
public class Example {

    private static final int PORT = 18080;

    public static void main(String[] args) throws Exception {
        String version = args.length > 0 ? args[0] : "1.3";
        // The minor number is whatever follows the first two characters: "1.3" gives the substring
        // "3" and minor 3, which selects both the broker and the messagers below.
        int minor = Integer.parseInt(version.substring(2));
        // the host's part
        KeyContainers.create(SignerProvider.gost_r_34_10_2012_256, "example", "secret");
        SmevBroker<?, ?> smev = ProtocolVersions.smev(minor);
        // The broker listens on PORT, the same port that SmevBroker.wsdl(PORT) puts into the WSDL
        // URL the messagers use.
        smev.start(PORT);
        FtpHost ftp = FtpHost.start();
        // The file lands under 3f2a-uuid/passport.txt on the FTP host, the same uuid and file name
        // that attachFile names below; its 15 bytes ("Passport scan" plus CR LF) would print as
        // "(15 bytes)".
        ftp.put("3f2a-uuid", "passport.txt", "Passport scan\r\n".getBytes(StandardCharsets.UTF_8));
        try {
            // the caller's part
            Signer signer = SignerProvider.gost_r_34_10_2012_256.configure("HDImageStore", "example", "secret", null);
            URL wsdl = new URL(SmevBroker.wsdl(PORT));
            SMEV3Messager sender = ProtocolVersions.messager(minor, wsdl, signer, null, false);
            // The recipient differs from the sender only in the fourth argument, "Query", the same
            // name as the request elements sent below.
            SMEV3Messager recipient = ProtocolVersions.messager(minor, wsdl, signer, "Query", false);
            System.out.println("SMEV 3 protocol version " + version + ", service " + wsdl);

            SMEV3SendingContext sent = sender.sendRequest(ProtocolVersions.element("Query", "Ivanov"));
            print("sent request", sent);
            // The attachment is tied to the sent message by its id, and this happens before the
            // recipient polls for the request.
            smev.attachFile(sent.getMessageId(), "3f2a-uuid", FtpHost.USER, FtpHost.PASSWORD, "passport.txt");

            SMEV3MessageContext request = recipient.getRequest();
            print("received request", request);
            // Each answer, here and in the reject below, is addressed by the To value of the
            // request it answers.
            print("sent response", recipient.sendResponse(ProtocolVersions.element("Answer", "found"), request.getTo()));
            SMEV3MessageContext response = sender.getResponse();
            print("received response", response);
            // The sender acknowledges its response and the recipient its request, each by the id
            // of the message it received.
            sender.sendAck(response.getId(), true);
            recipient.sendAck(request.getId(), true);
            System.out.println("acknowledged both");

            print("sent request", sender.sendRequest(ProtocolVersions.element("Query", "Petrov")));
            SMEV3MessageContext second = recipient.getRequest();
            print("received request", second);
            // In this round the recipient rejects instead of answering, with the no-data code for
            // this minor version and a text; the sender still picks it up through getResponse.
            print("sent reject", recipient.sendReject(second.getTo(), ProtocolVersions.noData(minor), "No record for Petrov"));
            SMEV3MessageContext reject = sender.getResponse();
            print("received reject", reject);
            sender.sendAck(reject.getId(), true);
            recipient.sendAck(second.getId(), true);
        } finally {
            // Both servers are stopped even when the exchange throws.
            ftp.stop();
            smev.stop();
        }
    }

    private static void print(String what, SMEV3SendingContext context) {
        System.out.println(what + ": id=" + context.getMessageId() + " status=" + ProtocolVersions.status(context));
    }

    /**
     * Builds one line per message: the id always, then To, data and attachments only when present;
     * fault details are read only when isValid is false.
     */
    private static void print(String what, SMEV3MessageContext context) throws Exception {
        StringBuilder line = new StringBuilder(what + ": id=" + context.getId());
        if (context.getTo() != null) {
            line.append(" to=").append(context.getTo());
        }
        if (context.getData() != null) {
            // The data element is serialised with an identity Transformer and without the XML
            // declaration, so only the element's markup is printed.
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter data = new StringWriter();
            transformer.transform(new DOMSource(context.getData()), new StreamResult(data));
            line.append(" data=").append(data);
        }
        if (context.getAttachment() != null) {
            for (AttachmentFTP attachment : context.getAttachment()) {
                line.append(" attachment=").append(attachment.getFileName()).append(" (").append(attachment.getAttachment().length).append(" bytes)");
            }
        }
        if (!context.isValid()) {
            line.append(" fault code=").append(context.getFault().getCode()).append(" description=").append(context.getFault().getDescription());
        }
        System.out.println(line);
    }
}
