package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Entry with a fixed binary layout. The sequence field is never written, so it is lost on a
 * writeTo and readFrom round trip.
 */
public final class RecordEntry {
	
	
	private long timestamp;
	
	private String label= "";
	private int count;
	private int sequence;
	protected boolean active;
	
	private String description= "";
	private byte type;
	private byte flags;
	private boolean flagged;
	private short priority;
	
	
	public final long getTimestamp() {
		return this.timestamp;
	}
	
	public final void setTimestamp(long timestamp) {
		this.timestamp= timestamp;
	}
	
	
	/**
	 * Type codes 1, 2 and 3 select request, reply and event. Any other value makes all three
	 * checks false.
	 */
	public final boolean isRequest() {
		if (this.type == 1) {
			return true;
		}
		return false;
	}
	
	public final boolean isReply() {
		if (this.type == 2) {
			return true;
		}
		return false;
	}
	
	public final boolean isEvent() {
		if (this.type == 3) {
			return true;
		}
		return false;
	}
	
	
	public final byte getFlags() {
		return this.flags;
	}
	
	public final void setFlags(byte flags) {
		this.flags= flags;
	}
	
	
	public final String getLabel() {
		return this.label;
	}
	
	public final void setLabel(String label) {
		this.label= label;
	}
	
	
	public final int getCount() {
		return this.count;
	}
	
	public final void setCount(int count) {
		this.count= count;
	}
	
	
	public final int getSequence() {
		return this.sequence;
	}
	
	public final void setSequence(int sequence) {
		this.sequence= sequence;
	}
	
	
	public final boolean isActive() {
		return this.active;
	}
	
	public final void setActive(boolean active) {
		this.active= active;
	}
	
	
	public final String getDescription() {
		return this.description;
	}
	
	public final void setDescription(String description) {
		this.description= description;
	}
	
	
	public final byte getType() {
		return this.type;
	}
	
	public final void setType(byte type) {
		this.type= type;
	}
	
	
	/**
	 * The layout is int, four single bytes, long, two UTF strings and a short. With empty strings
	 * that is 4+4+8+2+2+2 = 22 bytes. A null label or description throws, and so does an encoded
	 * string over 65535 bytes.
	 */
	public final void writeTo(ByteArrayOutputStream baos) throws IOException {
		
		DataOutputStream dos= new DataOutputStream(baos);
		
		dos.writeInt(this.count);
		dos.writeByte(this.type);
		dos.writeByte(this.flags);
		dos.writeBoolean(this.active);
		dos.writeBoolean(this.flagged);
		dos.writeLong(this.timestamp);
		dos.writeUTF(this.label);
		dos.writeUTF(this.description);
		dos.writeShort(this.priority);
		
	}
	
	
	/**
	 * This must read in exactly the order writeTo writes. Input that is too short throws
	 * EOFException, leaving the fields read so far already assigned.
	 */
	public final void readFrom(ByteArrayInputStream bais) throws IOException {
		
		DataInputStream dis= new DataInputStream(bais);
		
		this.count= dis.readInt();
		this.type= dis.readByte();
		this.flags= dis.readByte();
		this.active= dis.readBoolean();
		this.flagged= dis.readBoolean();
		this.timestamp= dis.readLong();
		this.label= dis.readUTF();
		this.description= dis.readUTF();
		this.priority= dis.readShort();
		
	}
	
	
	public final boolean isFlagged() {
		return this.flagged;
	}
	
	public final void markFlagged(boolean enabled) {
		this.flagged= enabled;
	}
	
	public final void setPriority(short priority) {
		this.priority= priority;
	}
	
}
