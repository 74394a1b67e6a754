/*
 * Stores a contact as typed elements keyed by one-byte codes: an action, an integer id, a name, a
 * phone, an email and an integer index. Each getter looks up its code in the inherited elements
 * table and returns -1 or null when nothing is stored there. Each setter takes the element for its
 * code from getElement, calls copy(), sets the value on the result and puts it back under its
 * type. buildElements fills one static table of field definitions on its first call, and all
 * instances share it.
 */
package unnamed;

import java.util.Hashtable;

public final class ContactRecord extends ProtocolNode {

	
	/**
	 * Field definitions keyed by a Byte of each element's code; null until the first buildElements
	 * call creates it.
	 */
	private static Hashtable fieldTable;
	
	
	public final int getIndexContact() {
		// -1 stands for a missing element, so a stored index of -1 reads the same as no index at
		// all.
		IntField field= (IntField)super.elements.get(new Byte((byte)0x0A));
		
		if (field == null) {
			return -1;
		} else {
			return field.getValue();
		}
	}
	
	public final void setIndexContact(int data) {
		
		// The value is set on the object returned by copy(), which then replaces whatever is
		// stored under code 0x0A; the cast expects the element registered for 0x0A to be an
		// IntField.
		IntField attr= (IntField)super.getElement((byte)0x0A).copy();
		attr.setValue(data);
		
		super.elements.put(new Byte(attr.getType()), attr);
	}
	
	
	public final String getEmail() {
		
		StringField field= (StringField)super.elements.get(new Byte((byte)0x08));
		
		if (field == null) {
			return null;
		} else {
			return field.getValue();
		}
		
	}
	
	public final void setEmail(String data) {
		
		StringField attr= (StringField)super.getElement((byte)0x08).copy();
		attr.setValue(data);
		
		super.elements.put(new Byte(attr.getType()), attr);
		
	}
	
	
	public final String getPhone() {
		
		StringField field= (StringField)super.elements.get(new Byte((byte)0x06));
		
		if (field == null) {
			return null;
		} else {
			return field.getValue();
		}
		
	}
	
	public final void setPhone(String data) {
		
		StringField attr= (StringField)super.getElement((byte)0x06).copy();
		attr.setValue(data);
		
		super.elements.put(new Byte(attr.getType()), attr);
		
	}
	
	
	public final String getName() {
		
		StringField field= (StringField)super.elements.get(new Byte((byte)0x04));
		
		if (field == null) {
			return null;
		} else {
			return field.getValue();
		}
		
	}
	
	public final void setName(String data) {
	 
		StringField attr= (StringField)super.getElement((byte)0x04).copy();
		attr.setValue(data);
		
		super.elements.put(new Byte(attr.getType()), attr);
		
	}
	
	
	public final int getIdContact() {
		IntField field= (IntField)super.elements.get(new Byte((byte)0x02));
		
		if (field == null) {
			return -1;
		} else {
			return field.getValue();
		}
	}
	
	public final void setIdContact(int data) {
	 
		IntField attr= (IntField)super.getElement((byte)0x02).copy();
		attr.setValue(data);
		
		super.elements.put(new Byte(attr.getType()), attr);
		
	}
	
	
	/**
	 * All five action checks read the ActionAttribute under code 0x01 and return false when it is
	 * absent or holds another value; for example, a stored 6 makes only isActionSix true.
	 */
	public final boolean isActionEight() {
		
		ActionAttribute action= (ActionAttribute)super.elements.get(new Byte((byte)0x01));
		
		if (action != null) {
			if (action.getValue() == 8) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
	
	public final boolean isActionSix() {
		
		ActionAttribute action= (ActionAttribute)super.elements.get(new Byte((byte)0x01));
		
		if (action != null) {
			if (action.getValue() == 6) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
	
	public final boolean isActionFour() {
		
		ActionAttribute action= (ActionAttribute)super.elements.get(new Byte((byte)0x01));
		
		if (action != null) {
			if (action.getValue() == 4) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
	
	public final boolean isActionTwo() {
		
		ActionAttribute action= (ActionAttribute)super.elements.get(new Byte((byte)0x01));
		
		if (action != null) {
			if (action.getValue() == 2) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
	
	public final boolean isActionOne() {
		
		ActionAttribute action= (ActionAttribute)super.elements.get(new Byte((byte)0x01));
		
		if (action != null) {
			if (action.getValue() == 1) {
				return true;
			}
			return false;
		}
		
		return false;
	}
	
	
	/**
	 * Writes code 0x01, the element that every isAction check reads.
	 */
	public final void setAction(byte data) {
		
		ActionAttribute action= (ActionAttribute)super.getElement((byte)0x01).copy();
		action.setValue(data);
		
		super.elements.put(new Byte(action.getType()), action);
	}
	
	
	/**
	 * Keys by the element's own type, so registering two elements with one code keeps only the
	 * later one; fieldTable must already exist before this is called.
	 */
	private static void register(Attribute fieldElement) {
		fieldTable.put(new Byte(fieldElement.getType()), fieldElement);
	}
	
	
	protected final Hashtable buildElements() {
		
		// The first call creates and fills the table, and later calls from any instance return
		// that same table.
		if (ContactRecord.fieldTable == null) {
			
			ContactRecord.fieldTable= ProtocolNode.createElementTable();
			
			ContactRecord.register(new ActionAttribute((byte)0x01, "action"));
			ContactRecord.register(new IntField((byte)0x02, "id_contact"));
			ContactRecord.register(new StringField((byte)0x04, "name"));
			ContactRecord.register(new StringField((byte)0x06, "phone"));
			ContactRecord.register(new StringField((byte)0x08, "email"));
			ContactRecord.register(new IntField((byte)0x0A, "index_contact"));
		}
		
		return ContactRecord.fieldTable;
		
	}
	
	
	public final byte getTypeId() {
		// Differs from the 0x0A that PublicityRecord returns.
		return 0x16;
	}
	
	
	public final Object newInstance() {
		return new ContactRecord();
	}
	
}
