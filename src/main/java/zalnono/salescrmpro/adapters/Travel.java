/*
 * Holder for one travel record: start and end coordinates, addresses and dates, and distance and
 * duration strings, tied to an opportunity and company.
 */
package zalnono.salescrmpro.adapters;

/**
 * Travel model 
 *
 */
public class Travel {
	public long travelledId, stopTravelledId, opportunityId, userId, companyId;	
	public double startLatitude, startLongitude,endLatitude,endLongitude;
	public String startDate,endDate,startAddress,endAddress,travelledDurationInHour;
	public String travelledDistanceInKM,travelledDistanceForServer,opportunityName,companyName,IPAddress;

}
