/*
 * Serves one page of an arbitrary SQL query, taking its paging settings from the current HTTP
 * request and caching pages per transaction id. getPages fixes page size and sort on the first
 * request of a transaction, then asks PaginationServiceProxy to count rows and prefetch nearby
 * pages on a thread pool. If the requested page is not cached, it fetches it synchronously.
 * Prefetch runs predictPageLimits to choose uncached pages, groups them into ranges with
 * splitPages and caches each range with one query via cachePages. SQL is wrapped in ROWNUM
 * subqueries, and counts, pages and settings all live in PaginationCacheService under the
 * transaction id.
 */
package com.emc.tes.service;

import com.emc.tes.dao.TesJdbcTemplate;
import com.emc.tes.logger.TesLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.math.NumberUtils;
import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class PaginationService {

	private static final TesLogger LOGGER = TesLogger.getInstance(PaginationService.class.getName());

	@Autowired
	TesJdbcTemplate jdbcTemplate;

	@Autowired
	PaginationServiceProxy proxy;

	@Autowired
	private PaginationCacheService paginationCacheService;

	@Autowired
	private HttpServletRequest httpRequest;

	@Autowired
	private HttpServletResponse httpResponse;

	/**
	 * Chosen from the first character of pagesToCache: "+" gives FORWARD, "-" gives BACKWARD, and
	 * anything else gives BOTH.
	 */
	public enum CacheDirection {
		FORWARD, BACKWARD, BOTH
	}

	/**
	 * Returns the requested page and may set rowCount and totalPages response headers; it needs an
	 * active HTTP request and a transaction id from the header or MDC.
	 */
	public <T> List<T> getPages(String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper) {
		Future futureRowCount = null;

		// The request header wins; the MDC value is used only when the header is absent.
		String transactionId = httpRequest.getHeader("testransactionid");
		String sort = httpRequest.getParameter("sort");
		String pageNum = httpRequest.getParameter("pagenum");
		String pageSize = httpRequest.getParameter("pageSize");
		String pagesToCache = httpRequest.getParameter("pagesToCache");
		String needRowCount = httpRequest.getParameter("needRowCount");

		ArrayList<T> pagedList = null;

		// If testransactionid is null check in MDC
		if (transactionId == null) {
			transactionId = MDC.get("testransactionid");
		}

		// If testransactionid is still null throw exception.
		Assert.notNull(transactionId);

		LOGGER.info("Pagination transaction id : " + transactionId);

		/* Assign default values if they are null */
		if (pageNum == null) {
			pageNum = "1";
		}

		if (pageSize == null) {
			pageSize = "10";
		}

		if (pagesToCache == null) {
			pagesToCache = "5";
		}

		// Trimmed so that " +3" is still read as FORWARD with 3 pages.
		pagesToCache = pagesToCache.trim();

		CacheDirection cacheDirection = CacheDirection.BOTH;

		if (pagesToCache.startsWith("+")) {
			cacheDirection = CacheDirection.FORWARD;
			pagesToCache = pagesToCache.substring(1);
		} else if (pagesToCache.startsWith("-")) {
			cacheDirection = CacheDirection.BACKWARD;
			pagesToCache = pagesToCache.substring(1);
		}

		// Check the page is already in cache.
		pagedList = (ArrayList<T>) paginationCacheService.get(transactionId, pageNum);

		/* initialize the session */
		if (!paginationCacheService.isKeyExists(transactionId, "transactionId")) {
			// The "transactionId" field marks the session as started; the page size stored here is
			// used by every later request and by prefetch, whatever those requests send.
			paginationCacheService.put(transactionId, "transactionId", transactionId);
			paginationCacheService.put(transactionId, "pageSize", pageSize);

			if (sort != null) {
				paginationCacheService.put(transactionId, "sort", sort);
			}
		} else {
			//Always use session pageSize and sort after the first access for a specific transaction id
			pageSize = paginationCacheService.get(transactionId, "pageSize").toString();
			// If no sort was stored on first access, the current request's sort parameter is kept.
			Object sortObj = paginationCacheService.get(transactionId, "sort");

			if (sortObj != null) {
				sort = sortObj.toString();
			}
		}

		/*
		 * If there is no row count for this transaction, then send a request to cache
		 * row count
		 */
		if (!paginationCacheService.isKeyExists(transactionId, "rowCount")) {
			LOGGER.info("Count SQL : " + getCountSQL(sql));
			// Started only when no count is cached; the stored page size is passed so totalPages
			// can be derived as ceil(rows / pageSize).
			futureRowCount = proxy.cacheRowCount(transactionId, sql, paramMap, new Integer(pageSize));
		}

		/* Send a request to prefetch pages */
		proxy.prefetchPages(transactionId, sql, paramMap, rowMapper, new Integer(pageNum), new Integer(pageSize), sort,
				new Integer(pagesToCache), cacheDirection);

		/* If page is not in cache fetch it from db */
		if (pagedList == null) {
			// Execute sync query and retrieve page
			List<ArrayList<T>> result = cachePages(transactionId, sql, paramMap, rowMapper,
					new int[] { new Integer(pageNum), new Integer(pageNum) }, new Integer(pageSize), sort);

			// cachePages returns an empty list when the page has no rows, for example a page
			// number beyond the data.
			if (result != null && result.size() == 0) {
				return new ArrayList<T>();
			}

			/* Get the first of the cached list which will be requested page */
			pagedList = result.get(0);
		}

		// futureRowCount is non-null only when this request itself started the count.
		if (futureRowCount != null) {
			LOGGER.info("is future row count done? " + futureRowCount.isDone());
		}

		LOGGER.info("is row count exists in cache? " + paginationCacheService.isKeyExists(transactionId, "rowCount"));

		/*
		 * If row count is requested and cached, or the row count query of this
		 * request has finished, set row count as header.
		 */
		if (("true".equals(needRowCount) && paginationCacheService.isKeyExists(transactionId, "rowCount"))
				|| (futureRowCount != null && futureRowCount.isDone())) {
			// Headers are sent when the caller asked and the count is cached, or when this
			// request's own count finished in time; totalPages is written before rowCount, so it
			// is present here.
			httpResponse.setHeader("rowCount", paginationCacheService.get(transactionId, "rowCount").toString());
			httpResponse.setHeader("totalPages", paginationCacheService.get(transactionId, "totalPages").toString());
		}

		return pagedList;
	}

	/**
	 * pageNumLimit is an inclusive range of page numbers {first, last}, fetched with one query
	 * covering all rows of those pages.
	 */
	public <T> ArrayList<T> getListFromDb(String sql, int[] pageNumLimit, int pageSize, String sort,
			Map<String, ?> paramMap, RowMapper<T> rowMapper) {
		LOGGER.info("Entering getlistfromdb");

		// Retrieve paginated sql
		String paginatedSql = getPaginationSQL(sql, pageNumLimit[0], pageNumLimit[1], pageSize, sort);

		return (ArrayList<T>) jdbcTemplate.query(paginatedSql, paramMap, rowMapper);
	}

	/**
	 * Splits the list into consecutive copies of L items, with a shorter last part: 25 items with
	 * L = 10 give parts of 10, 10 and 5. L must be positive, because with zero the loop never
	 * advances on a non-empty list.
	 */
	static <T> List<ArrayList<T>> chopped(ArrayList<T> list, int L) {
		List<ArrayList<T>> parts = new ArrayList<>();
		final int N = list.size();
		for (int i = 0; i < N; i += L) {
			parts.add(new ArrayList(list.subList(i, Math.min(N, i + L))));
		}
		return parts;
	}

	/**
	 * Returns 0 when the count is not cached yet or not numeric.
	 */
	public Integer getRowCount(String transactionId) {

		Object obj = paginationCacheService.get(transactionId, "rowCount");

		if (obj != null && NumberUtils.isNumber(obj.toString())) {
			return new Integer(obj.toString());
		}

		return 0;
	}

	public Integer getTotalPages(String transactionId) {

		Object obj = paginationCacheService.get(transactionId, "totalPages");

		if (obj != null && NumberUtils.isNumber(obj.toString())) {
			return new Integer(obj.toString());
		}

		return 0;
	}

	public Integer getPageSize(String transactionId) {

		Object obj = paginationCacheService.get(transactionId, "pageSize");

		if (obj != null && NumberUtils.isNumber(obj.toString())) {
			return new Integer(obj.toString());
		}

		return 0;
	}

	public List<Integer> getCachedPageList(String transactionId) {

		return paginationCacheService.getCachedPageList(transactionId);
	}

	public List getPage(String transactionId, int pageNum) {
		// Returns null when the page is not in the cache.
		return (ArrayList) paginationCacheService.get(transactionId, String.valueOf(pageNum));
	}

	/**
	 * Wraps the query as a subquery, so "SELECT a FROM t" becomes " SELECT count(*) FROM (  SELECT
	 * a FROM t )".
	 */
	public String getCountSQL(String originalSql) {
		StringBuffer sql = new StringBuffer(" SELECT count(*) FROM ( ");

		sql.append(originalSql);

		sql.append(" )");

		return sql.toString();
	}

	/**
	 * ORDER BY is applied inside the innermost subquery, so ROWNUM numbers rows in sorted order.
	 * For pages 2 to 3 with pageSize 10, lowLimit is 10 and highLimit is 30, giving rows 11
	 * through 30.
	 */
	public String getPaginationSQL(String originalSql, int firstPageNum, int lastPageNum, int pageSize, String sort) {
		StringBuffer sql = new StringBuffer(" SELECT * FROM ( ");

		sql.append(" SELECT temp.*, ROWNUM as rn FROM ( ");

		sql.append(originalSql);

		sql.append(getSortString(sort));

		int lowLimit = (firstPageNum * pageSize) - pageSize;
		int highLimit = lastPageNum * pageSize;

		sql.append(" ) temp where ROWNUM <= ").append(highLimit);

		sql.append(" ) WHERE rn > ").append(lowLimit);

		return sql.toString();
	}

	/**
	 * "name,-date" gives " ORDER BY name ASC, date DESC". Each field gets a space before it and a
	 * direction and comma after it, and the last comma is removed. Entries that fail the pattern
	 * are dropped, and if none remain the result is "".
	 */
	public String getSortString(String sortString) {
		StringBuilder sortBuilder = new StringBuilder(" ORDER BY");

		// A null or blank sort adds no ORDER BY clause.
		if (sortString == null || sortString.trim().length() == 0)
			return "";

		String[] sortStringArr = sortString.split(",");

		boolean hasSortField = false;

		for (String sort : sortStringArr) {

			String field = sort.startsWith("-") ? sort.substring(1) : sort;

			// Only plain column names are accepted, to keep request input out of the SQL
			if (!field.matches("\\s*[\\w.]+\\s*")) {
				continue;
			}

			hasSortField = true;

			sortBuilder.append(" ");

			if (sort.startsWith("-")) {
				sortBuilder.append(sort.substring(1));
				sortBuilder.append(" DESC,");
			} else {
				sortBuilder.append(sort);
				sortBuilder.append(" ASC,");
			}

		}

		if (!hasSortField)
			return "";

		return sortBuilder.toString().replaceAll(",$", "");
	}

	/**
	 * Runs on the pagination thread pool through the proxy. The pageSize argument is replaced by
	 * the stored session value, and while totalPages is not yet cached a ceiling of 1000000 pages
	 * bounds the prediction.
	 */
	public <T> void prefetchPages(String transactionId, String sql, Map<String, ?> paramMap, RowMapper<T> rowMapper,
			int pageNum, int pageSize, String sort, int pagesToCache, CacheDirection cacheDirection) {

		LOGGER.info("Inside prefetch");
		LOGGER.info("Current thread name : " + Thread.currentThread().getName());
		LOGGER.info("Total pages : " + (paginationCacheService.get(transactionId, "totalPages")));

		int totalPages = 1000000;

		if (paginationCacheService.isKeyExists(transactionId, "totalPages")) {
			totalPages = new Integer(paginationCacheService.get(transactionId, "totalPages").toString());
		}

		pageSize = new Integer(paginationCacheService.get(transactionId, "pageSize").toString());

		LOGGER.info("before predict page limits");
		// Get pages to cache.
		List<Integer> pages = predictPageLimits(transactionId, pageNum, pagesToCache, totalPages, cacheDirection);
		LOGGER.info("after predict page limits");

		if (pages.size() == 0) {
			LOGGER.info("Predicted pages are zero. No caching done.");

			return;
		}

		// Each range of nearby pages becomes one asynchronous query instead of one query per page.
		for (int[] pageLimits : splitPages(pages, 2)) {
			// Send request to cache the pages.
			proxy.cachePages(transactionId, sql, paramMap, rowMapper, pageLimits, pageSize, sort);
		}

		LOGGER.info("Exiting prefetch");
	}

	/**
	 * Sorts the caller's list in place, then merges pages whose gap is below pageDiff into
	 * inclusive ranges. With pageDiff 2, [3,4,5,8] gives [3,5] and [8,8]: 4-3 and 5-4 extend the
	 * first range, and 8-5 = 3 starts a new one.
	 */
	public List<int[]> splitPages(List<Integer> pages, int pageDiff) {

		Collections.sort(pages);

		int[] pageArr = null;
		List<int[]> pageLimitArr = new ArrayList<>();

		for (int i = 0; i < pages.size(); i++) {
			if (i == 0 || (pages.get(i) - pages.get(i - 1)) >= pageDiff) {
				pageArr = new int[2];
				pageArr[0] = pages.get(i);
				pageArr[1] = pages.get(i);
				pageLimitArr.add(pageArr);
			} else {
				pageArr[1] = pages.get(i);
			}
		}

		return pageLimitArr;
	}

	/**
	 * Fetches the whole range with one query, cuts it into pageSize chunks and stores chunk k
	 * under page first + k. The loop stops at whichever runs out first, pages or chunks. For range
	 * [4,6], size 10 and 23 rows, pages 4, 5 and 6 get 10, 10 and 3 rows. The returned list starts
	 * with page pageNumLimit[0].
	 */
	public <T> List<ArrayList<T>> cachePages(String transactionId, String sql, Map<String, ?> paramMap,
			RowMapper<T> rowMapper, int[] pageNumLimit, int pageSize, String sort) {

		LOGGER.info("Entering cache pages array. Caching page : " + pageNumLimit[0] + ", " + pageNumLimit[1]);

		// get the required pages from db
		ArrayList<T> result = getListFromDb(sql, pageNumLimit, pageSize, sort, paramMap, rowMapper);

		if (result == null || result.size() == 0)
			return new ArrayList<>();

		// placing in chop of pageSize
		List<ArrayList<T>> choppedList = chopped(result, pageSize);

		LOGGER.debug("chopped list : " + choppedList);

		// place the results in cache
		for (int i = pageNumLimit[0], index = 0; i <= pageNumLimit[1] && index < choppedList.size(); i++, index++) {
			try {
				paginationCacheService.put(transactionId, String.valueOf(i), choppedList.get(index));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		LOGGER.info("Exiting cache pages array");

		return choppedList;
	}

	/**
	 * Derives totalPages by rounding up: 25 rows with pageSize 10 give 3 pages, and 0 rows give 0
	 * pages.
	 */
	public int cacheRowCount(String transactionId, String sql, Map<String, ?> paramMap, int pageSize) {
		int count = jdbcTemplate.queryForObject(getCountSQL(sql), paramMap, Integer.class);

		LOGGER.info("Row count : " + count);

		LOGGER.info("Total pages : " + (int) Math.ceil(count / (double) pageSize));

		// totalPages before rowCount: a request that finds rowCount cached reads totalPages too.
		paginationCacheService.put(transactionId, "totalPages", ((int) Math.ceil(count / (double) pageSize)));

		paginationCacheService.put(transactionId, "rowCount", count);

		return count;

	}

	/**
	 * Picks up to pagesToCache uncached page numbers within 1..totalPages, trying at most limit
	 * candidates. From page 5 with 3 pages, FORWARD tries 6, 7, 8 and BACKWARD tries 4, 3, 2. BOTH
	 * alternates sides 6, 4, 7, 3, 8, 2 over up to 6 tries. Candidates that are cached or out of
	 * range still use up a try, so from page 1 BOTH yields 2, 3, 4 after skipping 0 and -1.
	 */
	public List<Integer> predictPageLimits(String transactionId, int pageNum, int pagesToCache, int totalPages,
			CacheDirection cacheDirection) {

		List<Integer> pages = new ArrayList<>();
		
		int page = 0;
		int i = 1;
		int direction = 0;
		int directionChange = 0;
		int limit = 0;

		page = pageNum;

		switch (cacheDirection) {
		case FORWARD:
			//Direction is forward . Page number increases by direction value
			direction = 1;
			directionChange = 1;
			limit = pagesToCache;
			break;
		case BACKWARD:
			//Direction is backward . Page number decreases by direction value
			direction = -1;
			directionChange = 1;
			limit = pagesToCache;
			break;
		case BOTH:
			//Direction is forward and backward
			direction = 1;
			directionChange = -1;
			limit = pagesToCache * 2;
			break;
		default:
			break;
		}

		while (i <= limit && pages.size() < pagesToCache) {
			LOGGER.info("i : " + i);

			if (i > 1) {
				// directionChange 1 keeps the step direction fixed; -1 flips it on every step
				// after the first.
				direction = (direction * directionChange);
			}

			LOGGER.info("direction : " + direction);

			if (cacheDirection == CacheDirection.BOTH) {
				// Adding i times the direction jumps past the previous candidate to the other side
				// of pageNum: 5 → 6 → 4 → 7.
				page += (i * direction);
			} else {
				page += direction;
			}

			LOGGER.info("page : " + page + " : " + paginationCacheService.isKeyExists(transactionId, String.valueOf(page)));

			//If page is within bounds and page is not in cache , add as a page to precache
			if (page >= 1 && page <= totalPages && !paginationCacheService.isKeyExists(transactionId, String.valueOf(page))) {
				LOGGER.info("add page : " + page);
				pages.add(page);
			}

			i++;

			LOGGER.info("------------");
		}

		return pages;
	}

}
