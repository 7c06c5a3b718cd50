package ru.bravitra.smev3.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.ws.Endpoint;

import org.w3c.dom.Element;

/**
 * STAND-IN of the SMEV 3 government service: the in-memory broker shared by the stand-ins of the
 * three protocol versions (SmevServiceVer1, Ver2, Ver3), each of which publishes itself with
 * javax.xml.ws.Endpoint on 127.0.0.1. It queues requests and responses of that version's types,
 * hands them out until they are acknowledged, and routes responses by their ReplyTo token.
 * attachFile and failRequest play the other systems: one lists a file placed on the FTP server in
 * a queued request, the other fails a request asynchronously.
 *
 * @param <Q> the version's Request
 * @param <R> the version's Response
 */
public abstract class SmevBroker<Q, R> {

    private static final class Queued<T> {
        final String id;
        final String namespaceURI;
        final String localName;
        final T message;
        boolean handedOut;

        Queued(String id, Element content, T message) {
            this.id = id;
            this.namespaceURI = content == null ? null : content.getNamespaceURI();
            this.localName = content == null ? null : content.getLocalName();
            this.message = message;
        }
    }

    private final List<Queued<Q>> requests = new ArrayList<Queued<Q>>();
    private final List<Queued<R>> responses = new ArrayList<Queued<R>>();
    /** ReplyTo token to the id of the request it answers. */
    private final Map<String, String> replyTo = new HashMap<String, String>();
    private Endpoint endpoint;

    /** Publishes this service at http://127.0.0.1:port/smev; its WSDL is at wsdl(port). */
    public void start(int port) {
        endpoint = Endpoint.publish("http://127.0.0.1:" + port + "/smev", this);
    }

    public static String wsdl(int port) {
        return "http://127.0.0.1:" + port + "/smev?wsdl";
    }

    public void stop() {
        endpoint.stop();
    }

    /** Queues a request of the given id and returns the ReplyTo token its answer must name. */
    protected synchronized String queueRequest(String id, Element content, Q request) {
        requests.add(new Queued<Q>(id, content, request));
        String token = UUID.randomUUID().toString();
        replyTo.put(token, id);
        return token;
    }

    /** The oldest request whose content root matches the selector, where it names one, or null. */
    protected synchronized Q takeRequest(String namespaceURI, String localName) {
        for (Queued<Q> queued : requests) {
            if ((namespaceURI == null || namespaceURI.equals(queued.namespaceURI))
                    && (localName == null || localName.equals(queued.localName))) {
                queued.handedOut = true;
                return queued.message;
            }
        }
        return null;
    }

    /** Lists a file placed on the FTP server as uuid/fileName in the queued request of that id. */
    public abstract void attachFile(String messageId, String uuid, String userName, String password, String fileName);

    /** Fails the queued request of that id: its sender gets a Response holding that SmevFault. */
    public abstract void failRequest(String messageId, String code, String description);

    /** The queued request of that id, or null. */
    public synchronized Q findRequest(String id) {
        Queued<Q> queued = findQueued(requests, id, false);
        return queued == null ? null : queued.message;
    }

    /** Takes a request out of the queue, as when it fails; true when it was queued. */
    protected synchronized boolean dropRequest(String id) {
        return requests.remove(findQueued(requests, id, false));
    }

    /** The id of the request that the token answers, or null when it names none. */
    protected synchronized String requestAnsweredBy(String token) {
        return token == null ? null : replyTo.get(token);
    }

    protected synchronized void queueResponse(String originalMessageId, R response) {
        responses.add(new Queued<R>(originalMessageId, null, response));
    }

    /** The oldest response not yet acknowledged, or null. */
    protected synchronized R takeResponse() {
        if (responses.isEmpty()) {
            return null;
        }
        responses.get(0).handedOut = true;
        return responses.get(0).message;
    }

    /**
     * Removes one handed-out message of that id: a request, or a response, whose id is that of the
     * request it answers. False when there is none.
     */
    protected synchronized boolean ack(String id) {
        Queued<Q> request = findQueued(requests, id, true);
        if (request != null) {
            return requests.remove(request);
        }
        return responses.remove(findQueued(responses, id, true));
    }

    private static <T> Queued<T> findQueued(List<Queued<T>> queue, String id, boolean handedOut) {
        for (Queued<T> queued : queue) {
            if (queued.id.equals(id) && (queued.handedOut || !handedOut)) {
                return queued;
            }
        }
        return null;
    }
}
