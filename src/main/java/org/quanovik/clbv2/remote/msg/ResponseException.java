/*
 * Signals an error reply as a CommandException carrying a numeric code and, from the
 * three-argument constructor only, the MessageContext. wrap builds the text: the code as four hex
 * digits, then the message and the context type as three hex digits when present; e.g. code 0x12
 * with context type 0x5 and no message gives "Error: 0012, Type: 005".
 */
package org.quanovik.clbv2.remote.msg;

public class ResponseException extends CommandException {
    private static final long serialVersionUID = -5148587364207912436L;
    private int _code;
    private MessageContext _ctx;
    
    private static String wrap(int code, String message, MessageContext ctx) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("Error: %04x", code));
        if (message != null) sb.append(String.format(", Message: %s", message));
        if (ctx != null) sb.append(String.format(", Type: %03x", ctx.type));
        
        return sb.toString();
    }
    
    public ResponseException(int code) {
        super(wrap(code, null, null));
        _code = code;
    }
    
    public ResponseException(int code, String message) {
        super(wrap(code, message, null));
        _code = code;
    }
    
    public ResponseException(int code, String message, MessageContext ctx) {
        super(wrap(code, message, ctx));
        _code = code;
        _ctx = ctx;
    }
    
    public int getCode() {
        return _code;
    }
    
    public MessageContext getContext() {
        return _ctx;
    }
}
