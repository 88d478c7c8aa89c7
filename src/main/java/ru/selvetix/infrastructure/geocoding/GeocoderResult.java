package ru.selvetix.infrastructure.geocoding;

import android.location.Address;

import java.util.ArrayList;

/**
 * Одна страница найденных адресов и общее число найденного.
 */
public class GeocoderResult extends ArrayList<Address> {
	private int totalResults;

	public int getTotalResults() {
		return totalResults;
	}

	void setTotalResults(int totalResults) {
		this.totalResults = totalResults;
	}
}
