package cz.talretro.net.rmi;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Makes one return value from the answers of several servers (failed servers left out).
 * Implementations need a public no-argument constructor.
 */
public interface ResponsesFilter {

	Object filter(Method method, List<Object> responses);

	/**
	 * The first answer that is not null and not an empty collection or map; otherwise an empty
	 * answer of the method's type.
	 */
	class FirstNonEmptyResponse implements ResponsesFilter {
		@Override
		public Object filter(Method method, List<Object> responses) {
			for (Object response : responses) {
				if (response == null) {
					continue;
				}
				if (response instanceof Collection && ((Collection<?>) response).isEmpty()) {
					continue;
				}
				if (response instanceof Map && ((Map<?, ?>) response).isEmpty()) {
					continue;
				}
				return response;
			}
			return RemoteStubMultiple.emptyValue(method.getReturnType());
		}
	}

	/**
	 * The greatest of the answers that are not null; null when there is none.
	 */
	class MaxValue implements ResponsesFilter {
		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Object filter(Method method, List<Object> responses) {
			Comparable max = null;
			for (Object response : responses) {
				if (response != null && (max == null || ((Comparable) response).compareTo(max) > 0)) {
					max = (Comparable) response;
				}
			}
			return max != null ? max : RemoteStubMultiple.emptyValue(method.getReturnType());
		}
	}
}
