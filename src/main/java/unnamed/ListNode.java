package unnamed;

final class ListNode {
	public String key;
	public Object value;
	public ListNode prev, next;
	public int hits;

	/**
	 * The p and n arguments are not stored; prev and next start null.
	 */
	ListNode(String k, Object v, ListNode p, ListNode n) {
		key = k;
		value = v;
		prev = null;
		next = null;
		hits = 0;
	}
}
