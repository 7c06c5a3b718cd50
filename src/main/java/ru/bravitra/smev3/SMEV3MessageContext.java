/*
 * Holds one SMEV3 message: its id, data element, recipient, FTP attachments and an optional
 * validation fault. The fields are package-private, so only code in this package sets them.
 */
package ru.bravitra.smev3;

import java.util.List;

import org.w3c.dom.Element;

public class SMEV3MessageContext {
  String id;
  Element data;
  String to;
  List<AttachmentFTP> attachment;

  SMEV3AsyncValidationFailed fault;

  public String getId() {
    return id;
  }


  public Element getData() {
    return data;
  }

  public String getTo() {
    return to;
  }

  public SMEV3AsyncValidationFailed getFault() {
    return fault;
  }

  /**
   * True exactly when no fault is set.
   */
  public boolean isValid() {
    return fault == null;
  }

  public List<AttachmentFTP> getAttachment() {
    return attachment;
  }
}
