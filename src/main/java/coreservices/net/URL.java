package coreservices.net;

import java.net.MalformedURLException;

/**
 * A class which is used to express and contain url string.
 */
public class URL {
    private String mSpec;

    /**
     * @param spec - Contains URL String.
     */
    public URL(
            String spec
    ) throws MalformedURLException {
        if(spec == null){
            throw new MalformedURLException("Given spec should not be null");
        }
        // Only null is rejected. Any other spec is stored with surrounding whitespace trimmed and
        // is not validated further.
        mSpec = spec.trim();
    }

    /**
     * This method is used to get the URL String.
     *
     * @return - Returns the URL String.
     */
    public String getSpec(){
        return mSpec;
   }
}
