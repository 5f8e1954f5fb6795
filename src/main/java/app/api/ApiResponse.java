/*
 * Holds a status code and body for handleRequest's synchronous responses.
 */
package app.api;

public class ApiResponse {
    public int status;
    public String body;

    public ApiResponse(int status, String body) {
        this.status = status;
        this.body = body;
    }
}
