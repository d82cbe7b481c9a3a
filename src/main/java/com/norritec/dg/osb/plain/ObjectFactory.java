package com.norritec.dg.osb.plain;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the com.norritec.dg.osb.plain package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

	private final static QName _Payload_QNAME = new QName("http://xmlns.oracle.com/GenericAdapter", "Payload");

	/**
	 * Create a new ObjectFactory that can be used to create new instances of
	 * schema derived classes for package: com.norritec.dg.osb.plain
	 * 
	 */
	public ObjectFactory() {
	}

	/**
	 * Create an instance of {@link PayloadType }
	 * 
	 */
	public PayloadType createPayloadType() {
		return new PayloadType();
	}

	/**
	 * Create an instance of {@link IntervalType }
	 * 
	 */
	public IntervalType createIntervalType() {
		return new IntervalType();
	}

	/**
	 * Create an instance of {@link IntervalList }
	 * 
	 */
	public IntervalList createIntervalList() {
		return new IntervalList();
	}

	/**
	 * Create an instance of {@link EventType }
	 * 
	 */
	public EventType createEventType() {
		return new EventType();
	}

	/**
	 * Create an instance of {@link UsageType }
	 * 
	 */
	public UsageType createUsageType() {
		return new UsageType();
	}

	/**
	 * Create an instance of {@link JAXBElement }{@code <}{@link PayloadType }
	 * {@code >}}
	 * 
	 */
	@XmlElementDecl(namespace = "http://xmlns.oracle.com/GenericAdapter", name = "Payload")
	public JAXBElement<PayloadType> createPayload(PayloadType value) {
		// PayloadType has no root-element annotation, so marshalling needs this wrapper to supply
		// the element name. A null scope makes it a global element.
		return new JAXBElement<PayloadType>(_Payload_QNAME, PayloadType.class, null, value);
	}

}
