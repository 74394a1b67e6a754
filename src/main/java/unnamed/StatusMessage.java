/*
 * Models a protocol node of type 6 carrying a status flag, a message text and a message id. Each
 * is read from the inherited elements table under attribute type byte 1, 2 or 4. buildElements
 * fills one static table, shared by all instances, on first use.
 */
package unnamed;

import java.util.Hashtable;

public final class StatusMessage extends ProtocolNode {

	private static Hashtable fieldMap;

	public final boolean getStatus() {
		FlaggedAttribute f = (FlaggedAttribute) elements.get(new Byte(
				(byte) 1));
		// An absent attribute reads as false here, as null for the message and as -1 for the id.
		if (f != null) {
			return f.isFlag();
		}
		return false;
	}

	public final String getMessage() {
		StringField f = (StringField) elements.get(new Byte(
				(byte) 2));
		if (f != null) {
			return f.getValue();
		}
		return null;
	}
	
	public final int getIdMessage() {
		IntField f = (IntField) elements.get(new Byte(
				(byte) 4));
		if (f != null) {
			return f.getValue();
		}
		return -1;
	}

	private static void putField(Attribute element) {
		fieldMap.put(new Byte(element.getType()), element);
	}

	protected final Hashtable buildElements() {
		if (fieldMap == null) {
			fieldMap = ProtocolNode.createElementTable();
			putField(new FlaggedAttribute((byte) 1,
					"status"));
			putField(new StringField((byte) 2, "message"));
			putField(new IntField((byte) 4,
					"id_message"));
		}
		return fieldMap;
	}

	public final byte getTypeId() {
		return 6;
	}

	public final Object newInstance() {
		return new StatusMessage();
	}
}
