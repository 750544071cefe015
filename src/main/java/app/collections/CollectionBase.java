/*
 * Empty abstract link between BaseUtils and CollectionUtils; it declares no members of its own.
 */
package app.collections;

import support.BaseUtils;

public abstract class CollectionBase extends BaseUtils {
}
