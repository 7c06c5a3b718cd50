/*
 * Converts objects to and from DOM elements with JAXB, for the classes given to the constructor.
 * One JAXBContext is shared by all callers, while each thread lazily creates and keeps its own
 * Marshaller and Unmarshaller on first use.
 */
package ru.bravitra.smev3;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.transform.dom.DOMResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SMEV3Serializer
{
  private JAXBContext            context;
  /**
   * JAXB marshallers and unmarshallers are not thread-safe, so each thread caches its own instead
   * of sharing one.
   */
  private ThreadLocal<Marshaller>  _marshaller  = new ThreadLocal<Marshaller>();
  private ThreadLocal<Unmarshaller>  _unmarshaller  = new ThreadLocal<Unmarshaller>();
  public SMEV3Serializer(Class<?> ... cls) throws JAXBException 
  {
    context = JAXBContext.newInstance(cls);
  }
  public Element marshal(Object value) throws JAXBException {
    Marshaller marshaller = _marshaller.get();
    
    if(marshaller==null)
      _marshaller.set(marshaller=context.createMarshaller());
    
    DOMResult res = new DOMResult();
    marshaller.marshal(value, res);
   
    // A DOMResult created without a node receives a new Document, so its root is the marshalled
    // value.
    return ((Document)res.getNode()).getDocumentElement();
  }
  public Object unmarshal(Element value) throws JAXBException {
    Unmarshaller unmarshaller = _unmarshaller.get();
    
    if(unmarshaller==null)
      _unmarshaller.set(unmarshaller=context.createUnmarshaller());
    
    return unmarshaller.unmarshal(value);
  }
  
}
