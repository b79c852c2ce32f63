/*
 * Reports a rejected node name, appending that name to the message.
 */
package com.dornemex.bos.ctrl.jcr.exception;

public class SMNameValidException extends SMException {
  public SMNameValidException(String nodeName) {
    super("节点名称必须以字母开头，不能包含除字母、数字、下划线之外的字符。"+nodeName);
  }
}
