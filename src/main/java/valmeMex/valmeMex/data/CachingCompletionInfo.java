/*
 * Renders the completion type as JSON using the constant's name, e.g. {"type":"CacheChanged"}.
 */
package valmeMex.valmeMex.data;

public class CachingCompletionInfo
{
    private final CachingCompletionType type;

    public CachingCompletionInfo(CachingCompletionType type)
    {
        this.type = type;
    }

    public String toJSON()
    {
        return "{\"type\":\"" + type + "\"}";
    }
}
