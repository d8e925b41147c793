package bof;

/**
 * Unchecked exception of the back end: an error code, the cause where there is one, and an
 * optional detail, all carried in the message.
 */
public class BOFException extends RuntimeException {
	private static final long serialVersionUID = 1L;
	private final Enum<?> code;
	private String detail;

	/**
	 * The code must not be null, because getMessage reads its name.
	 */
	public BOFException(Enum<?> code) {
		this(code, null);
	}

	public BOFException(Enum<?> code, Throwable cause) {
		super(cause);
		this.code = code;
	}

	/**
	 * This returns the exception itself so that it can be chained, as in throw new
	 * BOFException(code).setDetail("...").
	 */
	public BOFException setDetail(String detail) {
		this.detail = detail;
		return this;
	}

	public Enum<?> getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		String message = code.name();
		if (detail != null)
			message += ": " + detail;
		if (getCause() != null)
			message += " (" + getCause() + ")";
		return message;
	}
}
