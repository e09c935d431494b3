package pl.weltarix.lanrera.model.json;

/**
 * Base class for JSON Server response.
 *
 */
public class JServerResponse {
    /**
     * Holds the same three fields as JBaseServerResponse, all null until assigned.
     */
    public String status;
    public String message;
    public String envelope;
}
