package nz.co.meldavia.android.tuple;

/**
 * An immutable triple of values.
 */
public class JSATriple<A, B, C> extends JSATuple<A, B> {

	private final C mC;

	public JSATriple(A a, B b, C c) {
		super(a, b);
		mC = c;
	}

	public C getC() {
		return mC;
	}
}
