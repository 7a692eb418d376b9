/*
 * Holds two progress counts as JSON, e.g. total 10 and cached 4 give {"total":10,"cached":4}.
 */
package valmeMex.valmeMex.data;

public class CachingProgressInfo
{
    private final int total;
    private final int cached;

    public CachingProgressInfo(int total, int cached)
    {
        this.total = total;
        this.cached = cached;
    }

    public String toJSON()
    {
        return "{\"total\":" + total + ",\"cached\":" + cached + "}";
    }
}
