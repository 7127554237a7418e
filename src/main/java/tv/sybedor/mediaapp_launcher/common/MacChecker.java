/*
 * Builds two MacFilter objects, one for the eth MAC and one for the wifi MAC. Both share the
 * Builder's loader and logger, and each gets the full URL of its own filter file. check asks the
 * eth filter first, and because && short-circuits, the wifi filter is asked only if the eth one
 * passed. Builder fields left unset reach MacFilter as null.
 */
package tv.sybedor.mediaapp_launcher.common;

/**
 * Checks both interface MACs against the filter files named under baseUrl. An empty file name
 * means no filter for that interface; the device passes only when both filters let it through.
 */
public class MacChecker
{
    private final MacFilter ethMacFilter;
    private final MacFilter wifiMacFilter;

    private MacChecker(Builder builder)
    {
        ethMacFilter = new MacFilter(builder.loader,
                fileUrl(builder.baseUrl, builder.ethMacFilterFile), builder.ethMac, builder.logger);
        wifiMacFilter = new MacFilter(builder.loader,
                fileUrl(builder.baseUrl, builder.wifiMacFilterFile), builder.wifiMac, builder.logger);
    }

    public boolean check()
    {
        // When the eth filter fails, the wifi filter's check is not called at all for this call.
        return ethMacFilter.check() && wifiMacFilter.check();
    }

    /**
     * "" for no file, which MacFilter takes as no filter.
     */
    private static String fileUrl(String baseUrl, String file)
    {
        // Null and empty names both map to "", so an entry without the key and one with an empty
        // value behave the same; otherwise "base" and "eth.txt" give "base/eth.txt".
        if (file == null || file.isEmpty())
        {
            return "";
        }
        return baseUrl + "/" + file;
    }

    public static final class Builder
    {
        private MacFilterLoader loader;
        private String baseUrl;
        private String ethMacFilterFile;
        private String wifiMacFilterFile;
        private String ethMac;
        private String wifiMac;
        private LogCallback logger;

        public Builder loader(MacFilterLoader val)
        {
            loader = val;
            return this;
        }

        public Builder baseUrl(String val)
        {
            baseUrl = val;
            return this;
        }

        public Builder ethMacFilterFile(String val)
        {
            ethMacFilterFile = val;
            return this;
        }

        public Builder wifiMacFilterFile(String val)
        {
            wifiMacFilterFile = val;
            return this;
        }

        public Builder ethMac(String val)
        {
            ethMac = val;
            return this;
        }

        public Builder wifiMac(String val)
        {
            wifiMac = val;
            return this;
        }

        public Builder logger(LogCallback val)
        {
            logger = val;
            return this;
        }

        public MacChecker build()
        {
            return new MacChecker(this);
        }
    }
}
