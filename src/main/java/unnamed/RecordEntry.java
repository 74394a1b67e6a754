package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entry with a fixed binary layout. The recordId field is never written, so it is lost on a
 * writeTo and readFrom round trip.
 */
public final class RecordEntry {
	
	
	private long timestamp;
	
	private String address= "";
	private int messageId;
	private int recordId;
	protected boolean unread;
	
	private String text= "";
	private byte type;
	private byte direction;
	private boolean readNotice;
	private short size;
	
	
	public final long getTimestamp() {
		return this.timestamp;
	}
	
	public final void setTimestamp(long timestamp) {
		this.timestamp= timestamp;
	}
	
	
	/**
	 * Type codes 1, 2 and 3 select torpedo, recado and e-mail. Any other value makes all three
	 * checks false.
	 */
	public final boolean isTorpedo() {
		if (this.type == 1) {
			return true;
		}
		return false;
	}
	
	public final boolean isRecado() {
		if (this.type == 2) {
			return true;
		}
		return false;
	}
	
	public final boolean isEmail() {
		if (this.type == 3) {
			return true;
		}
		return false;
	}
	
	
	public final byte getDirection() {
		return this.direction;
	}
	
	public final void setDirection(byte direction) {
		this.direction= direction;
	}
	
	
	public final String getAddress() {
		return this.address;
	}
	
	public final void setAddress(String address) {
		this.address= address;
	}
	
	
	public final int getMessageId() {
		return this.messageId;
	}
	
	public final void setMessageId(int messageId) {
		this.messageId= messageId;
	}
	
	
	public final int getRecordId() {
		return this.recordId;
	}
	
	public final void setRecordId(int recordId) {
		this.recordId= recordId;
	}
	
	
	public final boolean isUnread() {
		return this.unread;
	}
	
	public final void setUnread(boolean unread) {
		this.unread= unread;
	}
	
	
	public final String getText() {
		return this.text;
	}
	
	public final void setText(String text) {
		this.text= text;
	}
	
	
	public final byte getType() {
		return this.type;
	}
	
	public final void setType(byte type) {
		this.type= type;
	}
	
	
	/**
	 * The layout is int, four single bytes, long, two UTF strings and a short. With empty strings
	 * that is 4+4+8+2+2+2 = 22 bytes. A null address or text throws, and so does an encoded
	 * string over 65535 bytes.
	 */
	public final void writeTo(ByteArrayOutputStream baos) throws IOException {
		
		DataOutputStream dos= new DataOutputStream(baos);
		
		dos.writeInt(this.messageId);
		dos.writeByte(this.type);
		dos.writeByte(this.direction);
		dos.writeBoolean(this.unread);
		dos.writeBoolean(this.readNotice);
		dos.writeLong(this.timestamp);
		dos.writeUTF(this.address);
		dos.writeUTF(this.text);
		dos.writeShort(this.size);
		
	}
	
	
	/**
	 * This must read in exactly the order writeTo writes. Input that is too short throws
	 * EOFException, leaving the fields read so far already assigned.
	 */
	public final void readFrom(ByteArrayInputStream bais) throws IOException {
		
		DataInputStream dis= new DataInputStream(bais);
		
		this.messageId= dis.readInt();
		this.type= dis.readByte();
		this.direction= dis.readByte();
		this.unread= dis.readBoolean();
		this.readNotice= dis.readBoolean();
		this.timestamp= dis.readLong();
		this.address= dis.readUTF();
		this.text= dis.readUTF();
		this.size= dis.readShort();
		
	}
	
	
	public final boolean hasReadNotice() {
		return this.readNotice;
	}
	
	public final void setReadNotice(boolean readNotice) {
		this.readNotice= readNotice;
	}
	
	public final void setSize(short size) {
		this.size= size;
	}
	
}
