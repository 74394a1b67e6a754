/*
 * Describes a protocol node of type id 8 whose element table holds an action value under key 1 and
 * an item string under key 2; the getters look those same keys up in the node's elements.
 */
package unnamed;

import java.util.Hashtable;

public final class ActionBlock extends ProtocolNode
{
	private static Hashtable attributes;
	
	public final Object newInstance()
	{
		return new ActionBlock();
	}

	public final boolean isActionEnabled()
	{
		// Enabled only when the key-1 element is present and its value is exactly 1; a missing
		// element counts as disabled.
		ActionAttribute action = (ActionAttribute) this.elements.get(new Byte((byte) 1));
		if(action != null) 
		{
			if(action.getValue() == 1){
				return true;
			}else{
				return false;}
				
		}
		return false;
	}
	
	public final String getItemName()
	{
		StringField item;
		item = (StringField)this.elements.get(new Byte((byte) 2));
		if(item != null) 
		{
			return item.getValue();
		}
		else
		{
			return null;
		}
	}

	private static void addAttribute(Attribute attribute)
	{
		ActionBlock.attributes.put(new Byte(attribute.getType()), attribute);
	}
	
	protected final Hashtable buildElements()
	{
		if(attributes == null)
		{
			attributes = ProtocolNode.createElementTable();
			addAttribute(new ActionAttribute((byte) 1, "action"));
			addAttribute(new StringField((byte) 2, "item"));
		}
		
		return attributes;
	}
	
	public final byte getTypeId()
	{
		return 8;
	}

}
