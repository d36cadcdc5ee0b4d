package teldenia.taxista.util;

/**
 * Result of a web service call: the HTTP code, which stays 0 when the call throws before any
 * answer, and the parsed response.
 */
public class ResponseWS {

    private int response_code = 0;
    /**
     * This is null until setResponse is called. Its type depends on the call, so readers cast it.
     */
    private Object response;

    public int getResponse_code() {
        return response_code;
    }

    public void setResponse_code(int response_code) {
        this.response_code = response_code;
    }

    public Object getResponse() {
        return response;
    }

    public void setResponse(Object response) {
        this.response = response;
    }

    @Override
    public String toString() {
        return "ResponseWS [response_code=" + response_code + ", response=" + response + "]";
    }
}
