package com.bratefen.comboTCP.nio;

import java.nio.channels.Channel;

/**
 * A request to change system state by the selecting worker
 * This system state may be the socket channel interests, or
 * may be a request to register a socket channel etc.
 */
public class ChangeRequest {
	
	/**
	 * The kind of change requested
	 */
	public static enum RequestType {
		
		/** Register a channel */
		REGISTER,
		
		/** Change channel interest ops */
		CHANGEOPS,

		/** Change channel interest ops for a number of channels with specific interest ops*/
		MASSCHANGEOPS
	}
	
	/**
	 * These are powers of two above every SelectionKey op bit (the highest, OP_ACCEPT, is 16), so
	 * they never overlap those bits in ops.
	 */
	public static final int OP_NO_READ = 1024;
	public static final int OP_NO_WRITE = 2048;
	public static final int OP_NO_CONNECT = 4096;
    
	/** The socket channel */
	public Channel socket;
	
	/** The request type */
	public RequestType type;
	
	/** The operations to change */
	public int ops;
	
	/** The due date in microseconds; 0 means due immediately */
	private long dueDateUs; 
	
	private Object attachment;
	
	public ChangeRequest(Channel socket, RequestType type, int ops) {
		this(socket, type, ops, 0L);
	}
	
	/**
	 * Due immediately. att is only read back through getAttachment().
	 */
	public ChangeRequest(Channel socket, RequestType type, int ops, Object att) {
		this(socket, type, ops, 0L);
		this.attachment = att;
	}
	
	public ChangeRequest(Channel socket, RequestType type, int ops, long dueDateUs) {
		this.socket = socket;
		this.type = type;
		this.ops = ops;
		this.dueDateUs = dueDateUs;
	}
	
	/**
	 * True when no due date was set (0) or it has already been reached.
	 */
	public boolean isDueUs(long nowUs) {
		if(this.dueDateUs == 0L || nowUs >= this.dueDateUs)
			return true;
		
		return false;
	}
	
	/**
	 * Negative once overdue. For example, due 5000 and now 4200 gives 800. With no due date (0) it
	 * returns -nowUs, which also reads as overdue.
	 */
	public long howLongToDueDateUs(long nowUs) {
		return this.dueDateUs - nowUs;
	}

	public Object getAttachment() {
		return attachment;
	}
	
	
}
