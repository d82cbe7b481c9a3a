package com.norritec.dg.osb.plain;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for IntervalList complex type.
 * 
 * <pre>
 * <complexType name="IntervalList">
 *   <complexContent>
 *     <restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       <sequence>
 *         <element name="Interval" type="{}IntervalType" maxOccurs="unbounded"/>
 *       </sequence>
 *     </restriction>
 *   </complexContent>
 * </complexType>
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "IntervalList", propOrder = {
    "interval"
})
public class IntervalList {

    @XmlElement(name = "Interval", required = true)
    protected List<IntervalType> interval;

    /**
     * Gets the live list of the interval property, created on first use; add to it to add an
     * Interval.
     * 
     */
    public List<IntervalType> getInterval() {
        if (interval == null) {
            interval = new ArrayList<IntervalType>();
        }
        return this.interval;
    }

}
