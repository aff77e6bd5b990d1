/*
 * Builds a pager for a list of totalCount rows. It holds links for first, previous, next and last,
 * plus a window of numbered pages around the current row offset. All values are computed once in
 * the constructor from a clamped offset. Every link is made by setting the "start" query parameter
 * on the one shared UriBuilder.
 */
package cz.talretro.net.server.action;

import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.core.UriBuilder;

public final class Pagination {
	public static final String START_PARAM = "start";
	public static final int DEFAULT_MAX_PAGES = 5;
	public static final int DEFAULT_PAGE_SIZE = 20;

	private final Pagina first;
	private final Pagina previous;
	private final List<Pagina> pagination;
	private final Pagina next;
	private final Pagina last;

	public static Pagination from(int totalCount, int current, UriBuilder url) {
		return new Pagination(DEFAULT_PAGE_SIZE, DEFAULT_MAX_PAGES, totalCount, current, url);
	}

	/**
	 * A negative offset becomes 0, and an offset at or past the end becomes totalCount minus
	 * pageSize, floored at 0. For example, with 45 rows and a page size of 20, an offset of 50
	 * becomes 25.
	 */
	Pagination(int pageSize, int maxPages, int totalCount, int current, UriBuilder urlTemplate) {
		if (current < 0) {
			current = 0;
		} else if (current >= totalCount) {
			current = Math.max(0, totalCount - pageSize);
		}
		first = createFirst(pageSize, maxPages, totalCount, current, urlTemplate);
		previous = createPrevious(pageSize, maxPages, totalCount, current, urlTemplate);
		pagination = createPagination(pageSize, maxPages, totalCount, current, urlTemplate);
		next = createNext(pageSize, maxPages, totalCount, current, urlTemplate);
		last = createLast(pageSize, maxPages, totalCount, current, urlTemplate);
	}

	private static List<Pagina> createPagination(int pageSize, int maxPages, int totalCount, int current, UriBuilder urlTemplate) {
		List<Pagina> pagination = new ArrayList<Pagina>();
		String url;

		// Rounds totalCount up to a whole number of pages: 45 rows at 20 per page give 3 pages,
		// and 0 rows give 0.
		int totalPages = totalCount / pageSize;
		if (totalCount % pageSize > 0) {
			totalPages++;
		}
		int currentPageNum = (current / pageSize) + 1;
		// For an odd maxPages the window is split evenly; for an even one, the extra slot goes
		// after. maxPages 5 gives 2 pages before and 2 after, and maxPages 4 gives 1 before and 2
		// after.
		int pagesBefore = (maxPages - 1) / 2;
		int pagesAfter = (maxPages / 2);
		// Near the start, the slots that don't fit before move to after. On page 1 with maxPages
		// 5, the window becomes 0 before and 4 after.
		if (pagesBefore >= currentPageNum) {
			int oldPagesBefore = pagesBefore;
			pagesBefore = currentPageNum - 1;
			pagesAfter += ((oldPagesBefore - pagesBefore));
		}

		// Near the end, the slots that don't fit after move to before, capped at the pages that
		// exist. With 100 rows and the offset at 80, this is page 5 of 5: after drops to 0 and
		// before becomes 4, giving pages 1 to 5.
		if (currentPageNum + pagesAfter > totalPages) {
			int oldPagesAfter = pagesAfter;
			pagesAfter = totalPages - currentPageNum;
			pagesBefore += (oldPagesAfter - pagesAfter);
			if (pagesBefore >= currentPageNum) {
				pagesBefore = currentPageNum - 1;
			}
		}

		for (int i = pagesBefore; i > 0; i--) {
			// replaceQueryParam changes the shared builder in place, so each link overwrites the
			// previous start value before building; offsets here are current minus whole pages and
			// keep any misalignment of current.
			url = urlTemplate.replaceQueryParam(START_PARAM, current - (i * pageSize)).build().toString();
			pagination.add(new Pagina("" + (currentPageNum - i), url, true, false));
		}

		url = urlTemplate.replaceQueryParam(START_PARAM, current).build().toString();
		pagination.add(new Pagina("" + currentPageNum, url, false, true));

		for (int i = 1; i <= pagesAfter; i++) {
			url = urlTemplate.replaceQueryParam(START_PARAM, current + (i * pageSize)).build().toString();
			pagination.add(new Pagina("" + (currentPageNum + i), url, true, false));
		}

		return pagination;
	}

	private static Pagina createFirst(int pageSize, int maxPages, int totalCount, int current, UriBuilder urlTemplate) {
		// Calling replaceQueryParam with no values removes the start parameter, so the first-page
		// link has no offset at all.
		String url = urlTemplate.replaceQueryParam(START_PARAM).build().toString();
		return new Pagina("|<", url, current > 0, false);
	}

	private static Pagina createPrevious(int pageSize, int maxPages, int totalCount, int current, UriBuilder urlTemplate) {
		int previous = current - pageSize;
		if (previous <= 0) {
			previous = 0;
		}
		String url = urlTemplate.replaceQueryParam(START_PARAM, previous).build().toString();
		return new Pagina("<<", url, current > 0, false);
	}

	private static Pagina createNext(int pageSize, int maxPages, int totalCount, int current, UriBuilder urlTemplate) {
		// The next offset is rounded up to a multiple of pageSize and capped at the last offset.
		// With 45 rows and current 25, next becomes 60, but last is 40, so the link goes to 40 and
		// is active because 25 is less than 40.
		int last = last(totalCount, pageSize);
		int next = current + pageSize;
		if ((next % pageSize) != 0) {
			next += (pageSize - (next % pageSize));
		}

		if (next > last) {
			next = last;
		}

		String url = urlTemplate.replaceQueryParam(START_PARAM, next).build().toString();
		return new Pagina(">>", url, current < last, false);
	}

	private static Pagina createLast(int pageSize, int maxPages, int totalCount, int current, UriBuilder urlTemplate) {
		int last = last(totalCount, pageSize);
		String url = urlTemplate.replaceQueryParam(START_PARAM, last).build().toString();
		return new Pagina(">|", url, current < last, false);
	}

	/**
	 * Returns the offset of the last page: totalCount minus pageSize, floored at 0 and rounded up
	 * to a multiple of pageSize. For example, 45 rows give 40, 100 rows give 80, and 10 rows give
	 * 0.
	 */
	private static int last(int totalCount, int pageSize) {
		int last = totalCount - pageSize;
		if (last < 0) {
			last = 0;
		}
		if ((last % pageSize) != 0) {
			last += (pageSize - (last % pageSize));
		}
		return last;
	}

	public Pagina getFirst() {
		return first;
	}

	public Pagina getPrevious() {
		return previous;
	}

	public List<Pagina> getPagination() {
		return pagination;
	}

	public Pagina getNext() {
		return next;
	}

	public Pagina getLast() {
		return last;
	}
}
