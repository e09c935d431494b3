package pl.weltarix.lanrera.model.json;

/**
 * Base class for JSON Server response.
 */
public class JBaseServerResponse {
    /**
     * All three fields start out null until they are assigned.
     */
    public String status;
    public String message;
    public String envelope;
}
