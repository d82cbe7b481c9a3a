package com.norritec.dg.osb.plain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for UsageType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * <complexType name="UsageType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="RecordType" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="StartDateTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="EndDateTime" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="DeviceId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="IntervalDuration" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="UOM" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="Intervals" type="{}IntervalList"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UsageType", propOrder = {
    "recordType",
    "startDateTime",
    "endDateTime",
    "deviceId",
    "intervalDuration",
    "uom",
    "intervals"
})
public class UsageType {

    // propOrder must follow the schema sequence. Its entries are Java field names, so the field is
    // "uom" while the element is "UOM".
    @XmlElement(name = "RecordType", required = true)
    protected String recordType;
    // Start and end times are stored as given on the line. There is no parsing and no check that
    // start precedes end.
    @XmlElement(name = "StartDateTime", required = true)
    protected String startDateTime;
    @XmlElement(name = "EndDateTime", required = true)
    protected String endDateTime;
    @XmlElement(name = "DeviceId", required = true)
    protected String deviceId;
    // IntervalDuration is text too. Nothing checks it against the number of intervals.
    @XmlElement(name = "IntervalDuration", required = true)
    protected String intervalDuration;
    @XmlElement(name = "UOM", required = true)
    protected String uom;
    // The CSV parser always sets this list, with at least one entry, before marshalling.
    @XmlElement(name = "Intervals", required = true)
    protected IntervalList intervals;

    /**
     * Gets the value of the recordType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRecordType() {
        return recordType;
    }

    /**
     * Sets the value of the recordType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRecordType(String value) {
        this.recordType = value;
    }

    /**
     * Gets the value of the startDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getStartDateTime() {
        return startDateTime;
    }

    /**
     * Sets the value of the startDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setStartDateTime(String value) {
        this.startDateTime = value;
    }

    /**
     * Gets the value of the endDateTime property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getEndDateTime() {
        return endDateTime;
    }

    /**
     * Sets the value of the endDateTime property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setEndDateTime(String value) {
        this.endDateTime = value;
    }

    /**
     * Gets the value of the deviceId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Sets the value of the deviceId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDeviceId(String value) {
        this.deviceId = value;
    }

    /**
     * Gets the value of the intervalDuration property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getIntervalDuration() {
        return intervalDuration;
    }

    /**
     * Sets the value of the intervalDuration property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setIntervalDuration(String value) {
        this.intervalDuration = value;
    }

    /**
     * Gets the value of the uom property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getUOM() {
        // The accessor is named getUOM while the field is uom. With field access, accessor names
        // do not affect the XML.
        return uom;
    }

    /**
     * Sets the value of the uom property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setUOM(String value) {
        this.uom = value;
    }

    /**
     * Gets the value of the intervals property.
     * 
     * @return
     *     possible object is
     *     {@link IntervalList }
     *     
     */
    public IntervalList getIntervals() {
        // Returns the live holder, and the parser adds intervals to its list in place.
        return intervals;
    }

    /**
     * Sets the value of the intervals property.
     * 
     * @param value
     *     allowed object is
     *     {@link IntervalList }
     *     
     */
    public void setIntervals(IntervalList value) {
        this.intervals = value;
    }

}
