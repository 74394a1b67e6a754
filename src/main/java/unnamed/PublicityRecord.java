/*
 * Holds publicity data as typed elements keyed by one-byte codes. Setters cover the action, the
 * last publicity code and the text-publicity request flag. Getters parse stored byte fields into a
 * Banner (code 0x06) or a TextPublicity (code 0x08). Each setter copies the element for its code,
 * changes the copy and stores it back, and buildElements fills one static table of definitions on
 * its first call.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

public final class PublicityRecord extends ProtocolNode {

	
	private static Hashtable fieldTable;
	
	
	public final TextPublicity getTextPublicity() {
		
		TextPublicity data= null;
		// Returns null both when no bytes are stored under 0x08 and when parsing them throws
		// IOException, so a caller can't tell the two cases apart.
		BytesField field= (BytesField)super.elements.get(new Byte((byte)0x08));
		
		if (field != null) {
			data= new TextPublicity();
			
			try {
				data.parse(field.getBytes());
			} catch (IOException e) {
				data= null;
			}
		}
		
		return data;
	}
	
	
	public final Banner getBannerPublicity() {
		
		// The same rule applies as for text publicity: null means either no bytes under 0x06 or a
		// failed parse.
		BytesField field= (BytesField)super.elements.get(new Byte((byte)0x06));
		
		if (field != null) {
			Banner banner= new Banner();
			
			try {
				banner.parse(field.getBytes());
			} catch (IOException e) {
				banner= null;
			}
			
			
			return banner;
		}
		
		return null;
	}
	
	
	public final void setRequireTextPublicity(boolean data) {
		
		// The cast expects the element registered for 0x04 to be a FlaggedAttribute.
		FlaggedAttribute attr= (FlaggedAttribute)super.getElement((byte)0x04).copy();
		attr.setFlag(data);
		
		super.elements.put(new Byte(attr.getType()), attr);
	}
	
	
	public final void setLastPublicityCode(int data) {
		
		IntField attr= (IntField)super.getElement((byte)0x02).copy();
		attr.setValue(data);
		
		super.elements.put(new Byte(attr.getType()), attr);
	}
	
	
	public final void setAction(byte data) {
		
		ActionAttribute action= (ActionAttribute)super.getElement((byte)0x01).copy();
		action.setValue(data);
		
		super.elements.put(new Byte(action.getType()), action);
	}
	
	
	private static void register(Attribute fieldElement) {
		fieldTable.put(new Byte(fieldElement.getType()), fieldElement);
	}
	
	
	protected final Hashtable buildElements() {
		
		// The table is created once and shared by every PublicityRecord.
		if (PublicityRecord.fieldTable == null) {
			
			PublicityRecord.fieldTable= ProtocolNode.createElementTable();
			
			PublicityRecord.register(new ActionAttribute((byte)0x01, "action"));
			PublicityRecord.register(new IntField((byte)0x02, "last_publicity_code"));
			PublicityRecord.register(new FlaggedAttribute((byte)0x04, "require_text_publicity"));
			PublicityRecord.register(new BytesField((byte)0x06, "banner_publicity"));
			PublicityRecord.register(new BytesField((byte)0x08, "text_publicity"));
			PublicityRecord.register(new FlaggedAttribute((byte)0x0A, "publicity_transfered"));
		}
		
		return PublicityRecord.fieldTable;
		
	}
	
	
	public final byte getTypeId() {
		return 0x0A;
	}
	
	
	public final Object newInstance() {
		return new PublicityRecord();
	}
	
}
