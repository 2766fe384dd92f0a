/*
 * Pairs a short key with an arbitrary object value.
 */
package unnamed;

final class KeyValue {
	short key;
	Object value;
}
