/*
 * Four handover policies; the declaration order fixes each ordinal.
 */
package app.audio;

// 换线策略
public enum HandoverPolicy {
	CELLULAR_ONLY, AUTO_HANDOVER, OS_DEPENDENT, CELLULAR_FIRST;

	HandoverPolicy() {
	}
}
