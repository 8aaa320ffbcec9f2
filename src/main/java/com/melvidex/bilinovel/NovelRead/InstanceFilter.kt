/*
 * A predicate that is true only for instances of n; null gives false.
 */
package com.melvidex.bilinovel.NovelRead

import f.n

internal val instanceFilter: (Any?) -> Boolean = { it is n }
