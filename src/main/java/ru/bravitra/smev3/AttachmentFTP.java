/*
 * Pairs an attachment's raw bytes with its file name, both set once by the constructor and only
 * read afterwards.
 */
package ru.bravitra.smev3;

public class AttachmentFTP {

  private byte[] attachment;
  private String fileName;

  public AttachmentFTP(byte[] attachment, String fileName) {
    this.attachment = attachment;
    this.fileName = fileName;
  }


  public byte[] getAttachment() {
    return attachment;
  }

  public String getFileName() {
    return fileName;
  }
}
