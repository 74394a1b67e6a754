/*
 * Holds string pairs that round-trip through a text form of key:value entries joined by '|'. The
 * string constructor parses that form, and serialize rebuilds it in Hashtable key order. put
 * treats the value "RM" as a removal.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

public final class StringMap
{
	
	private Hashtable map;
	
	
	public StringMap()
	{
		map = new Hashtable();
	}

	public StringMap(String s)
	{
		map = new Hashtable();
		int j = s.indexOf(":");
		// Example: "a:1|b:2" stores a as 1 and b as 2. The last value is left in s, so parsing
		// stops only once s has no ':' past its first character.
		for(; j > 0; j = s.indexOf(":"))
		{
			String key = s.substring(0, j);
			s = s.substring(j + 1);
			int i = s.indexOf("|");
			String value;
			if(i == -1)
			{
				value = s.substring(0, s.length());
			}
			else
			{
				value = s.substring(0, i);
				s = s.substring(i + 1);
			}
			map.put(key, value);
		}

	}

	public final void put(String name, String value)
	{
		
		if(value.equals("RM"))
		{
			map.remove(name);
		}
		else
		{
			map.put(name, value);
		}
	}

	public final String serialize()
	{
		String s = "";
		String separator = "";
		for(Enumeration enumeration = map.keys(); 
				enumeration.hasMoreElements(); )
		{
			String key = (String)enumeration.nextElement();
			s = (new StringBuffer(String.valueOf(s)))
						.append(separator).append(key)
						.append(":").append(
							(String)map.get(key)).toString();
			separator = "|";
		}

		return s;
	}

	public final String[][] toTable()
	{
		Enumeration enumeration = map.keys();
		String table[][] = new String[map.size()][2];
		int i = 0;
		for(; enumeration.hasMoreElements();)
		{
			table[i][0] = (String)enumeration.nextElement();
			table[i][1] = (String)map.get(table[i][0]);
			i++;
		}

		return table;
	}

}
