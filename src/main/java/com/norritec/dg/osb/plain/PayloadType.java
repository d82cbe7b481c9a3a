package com.norritec.dg.osb.plain;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for PayloadType complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained
 * within this class.
 * 
 * <pre>
 * <complexType name="PayloadType">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Origin" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="ServProvExtRefId" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *         <element name="Usage" type="{}UsageType" minOccurs="0"/>
 *         <element name="Event" type="{}EventType" minOccurs="0"/>
 *         <element name="RawData" type="{http://www.w3.org/2001/XMLSchema}string"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PayloadType", propOrder = {
    "origin",
    "servProvExtRefId",
    "usage",
    "event",
    "rawData"
})
public class PayloadType {

    // Origin and ServProvExtRefId are filled by the parser. ServProvExtRefId stays null when the
    // processor supplies none, and JAXB then omits the element.
    @XmlElement(name = "Origin", required = true)
    protected String origin;
    @XmlElement(name = "ServProvExtRefId", required = true)
    protected String servProvExtRefId;
    // Usage and Event are both optional. The CSV parser fills exactly one of them per payload.
    @XmlElement(name = "Usage")
    protected UsageType usage;
    @XmlElement(name = "Event")
    protected EventType event;
    // RawData is the source line without its terminator, so the original text travels with the
    // parsed form.
    @XmlElement(name = "RawData", required = true)
    protected String rawData;

    /**
     * Gets the value of the origin property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOrigin() {
        return origin;
    }

    /**
     * Sets the value of the origin property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOrigin(String value) {
        this.origin = value;
    }

    /**
     * Gets the value of the servProvExtRefId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getServProvExtRefId() {
        return servProvExtRefId;
    }

    /**
     * Sets the value of the servProvExtRefId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setServProvExtRefId(String value) {
        this.servProvExtRefId = value;
    }

    /**
     * Gets the value of the usage property.
     * 
     * @return
     *     possible object is
     *     {@link UsageType }
     *     
     */
    public UsageType getUsage() {
        return usage;
    }

    /**
     * Sets the value of the usage property.
     * 
     * @param value
     *     allowed object is
     *     {@link UsageType }
     *     
     */
    public void setUsage(UsageType value) {
        // Nothing clears or checks event here. If both are set, both elements are written in
        // propOrder order.
        this.usage = value;
    }

    /**
     * Gets the value of the event property.
     * 
     * @return
     *     possible object is
     *     {@link EventType }
     *     
     */
    public EventType getEvent() {
        return event;
    }

    /**
     * Sets the value of the event property.
     * 
     * @param value
     *     allowed object is
     *     {@link EventType }
     *     
     */
    public void setEvent(EventType value) {
        this.event = value;
    }

    /**
     * Gets the value of the rawData property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getRawData() {
        return rawData;
    }

    /**
     * Sets the value of the rawData property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setRawData(String value) {
        this.rawData = value;
    }

}
