package com.velrelin.capturems.base.data.db;

/**
 * DataFilters implementing this interface are eligible for paginating queries.
 * 
 */
public interface PaginatingDataFilter
{
	/**
	 * No range is enforced here. The queries using the filter decide how page and page size apply.
	 */
	int getPage();

	void setPage(int page);

	int getPageSize();

	void setPageSize(int pageSize);
}
