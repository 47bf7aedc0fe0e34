package app.buffer.headers;

/**
 * The headers parsed from a message; with validate, a name holding whitespace or a colon is
 * refused.
 */
public class HttpHeaders extends HeaderCollection {

    public final boolean validate;

    public HttpHeaders(boolean validate) {
        this.validate = validate;
    }

    @Override
    public void add(String name, Object value) {
        if (validate && (name.isEmpty() || name.matches(".*[\\s:].*"))) {
            throw new IllegalArgumentException("Invalid header name: " + name);
        }
        super.add(name, value);
    }
}
