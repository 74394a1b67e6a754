package unnamed;

final class ListNode {
	public String key;
	public Object value;
	public ListNode left, right;
	public int height;

	/**
	 * The p and n arguments are not stored; left and right start null.
	 */
	ListNode(String k, Object v, ListNode p, ListNode n) {
		key = k;
		value = v;
		left = null;
		right = null;
		height = 0;
	}
}
