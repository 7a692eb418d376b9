/*
 * Outcomes sent in CachingCompletionInfo; their names appear verbatim in its JSON.
 */
package valmeMex.valmeMex.data;

public enum CachingCompletionType
{
    NoUpdate,
    CacheChanged
}
