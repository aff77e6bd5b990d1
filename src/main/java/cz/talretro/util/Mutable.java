package cz.talretro.util;

/**
 * A value holder that lambdas can change.
 */
public final class Mutable<T> {

	private T value;

	public Mutable() {
	}

	public Mutable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
