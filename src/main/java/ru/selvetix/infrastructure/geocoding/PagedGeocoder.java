package ru.selvetix.infrastructure.geocoding;

/**
 * Геокодер, отдающий ответ страницами: следующий запрос начнётся с результата first.
 */
public interface PagedGeocoder extends Geocoder {
	void setResponseBegin(int first);
}
