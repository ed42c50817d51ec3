/*
 * Holds descriptive values about the submitting software as mutable strings with preset defaults,
 * and renders them as a DOM subtree. getSoftware creates a "software" element on the caller's
 * Document and fills it with one child element per value through addSimpleElement, in a fixed
 * order. Setters can replace any value before building, and each build reads the current values.
 */
package com.renvidor.navonline;

import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SoftwareData {
	private String sNavSoftwareId = "XX0000000000000000"; // 18 karakteres, a rendszer egyedi azonosítója
	private String sNavSoftwareName = "InvoiceSender software"; 
	private String sNavSoftwareOperation = "LOCAL_SOFTWARE"; // LOCAL_SOFTWARE helyi adminisztratív szoftvernél
	private String sNavSoftwareMainVersion = "V2.0.0";
	private String sNavSoftwareDevName = "ExampleDeveloper";
	private String sNavSoftwareDevContact = "developer@contact.example";
	private String sNavSoftwareDevCountryCode = "HU";
	private String sNavSoftwareDevTaxNumber = "";
	
	
	public String getsNavSoftwareId() {
		return sNavSoftwareId;
	}

	/**
	 * Stores the value as given; no length or format check is made here.
	 */
	public void setsNavSoftwareId(String sNavSoftwareId) {
		this.sNavSoftwareId = sNavSoftwareId;
	}

	public String getsNavSoftwareName() {
		return sNavSoftwareName;
	}

	public void setsNavSoftwareName(String sNavSoftwareName) {
		this.sNavSoftwareName = sNavSoftwareName;
	}

	public String getsNavSoftwareOperation() {
		return sNavSoftwareOperation;
	}


	public void setsNavSoftwareOperation(String sNavSoftwareOperation) {
		this.sNavSoftwareOperation = sNavSoftwareOperation;
	}


	public String getsNavSoftwareMainVersion() {
		return sNavSoftwareMainVersion;
	}


	public void setsNavSoftwareMainVersion(String sNavSoftwareMainVersion) {
		this.sNavSoftwareMainVersion = sNavSoftwareMainVersion;
	}

	public String getsNavSoftwareDevName() {
		return sNavSoftwareDevName;
	}


	public void setsNavSoftwareDevName(String sNavSoftwareDevName) {
		this.sNavSoftwareDevName = sNavSoftwareDevName;
	}


	public String getsNavSoftwareDevContact() {
		return sNavSoftwareDevContact;
	}


	public void setsNavSoftwareDevContact(String sNavSoftwareDevContact) {
		this.sNavSoftwareDevContact = sNavSoftwareDevContact;
	}

	public String getsNavSoftwareDevCountryCode() {
		return sNavSoftwareDevCountryCode;
	}


	public void setsNavSoftwareDevCountryCode(String sNavSoftwareDevCountryCode) {
		this.sNavSoftwareDevCountryCode = sNavSoftwareDevCountryCode;
	}


	public String getsNavSoftwareDevTaxNumber() {
		return sNavSoftwareDevTaxNumber;
	}


	public void setsNavSoftwareDevTaxNumber(String sNavSoftwareDevTaxNumber) {
		this.sNavSoftwareDevTaxNumber = sNavSoftwareDevTaxNumber;
	}
	
	// konstruktor
	public SoftwareData (Properties pProp) {
		sNavSoftwareId = pProp.getProperty("softwareid", sNavSoftwareId);
		sNavSoftwareName = pProp.getProperty("softwarename", sNavSoftwareName);
		sNavSoftwareOperation = pProp.getProperty("softwareoperation", sNavSoftwareOperation);
		sNavSoftwareMainVersion = pProp.getProperty("softwaremainversion", sNavSoftwareMainVersion);
		sNavSoftwareDevName = pProp.getProperty("softwaredevname", sNavSoftwareDevName);
		sNavSoftwareDevContact = pProp.getProperty("softwaredevcontact", sNavSoftwareDevContact);
		sNavSoftwareDevCountryCode = pProp.getProperty("softwaredevcountrycode", sNavSoftwareDevCountryCode);
		sNavSoftwareDevTaxNumber = pProp.getProperty("softwaredevtaxnumber", sNavSoftwareDevTaxNumber);
	}
	
	/**
	 * The returned element is created by doc but not attached to it, so the caller must append it;
	 * each call builds a new, separate element.
	 */
	public Node getSoftware(Document doc) {

        Element software = doc.createElement("software");

        // Children are appended in call order, so moving these lines changes the element order in
        // the output.
        addSimpleElement(doc, software, "softwareId", this.getsNavSoftwareId());
        addSimpleElement(doc, software, "softwareName", this.getsNavSoftwareName());
        addSimpleElement(doc, software, "softwareOperation", this.getsNavSoftwareOperation());
        addSimpleElement(doc, software, "softwareMainVersion", this.getsNavSoftwareMainVersion());
        addSimpleElement(doc, software, "softwareDevName", this.getsNavSoftwareDevName());
        addSimpleElement(doc, software, "softwareDevContact", this.getsNavSoftwareDevContact());
        addSimpleElement(doc, software, "softwareDevCountryCode", this.getsNavSoftwareDevCountryCode());
        // The optional tax number follows when one is set.
        if (this.getsNavSoftwareDevTaxNumber().length() > 0) {
            addSimpleElement(doc, software, "softwareDevTaxNumber", this.getsNavSoftwareDevTaxNumber());
        }
        
        return software;
	}
	
	// getSoftware hívja fel
	private void addSimpleElement(Document doc, Element parentElem, String name, String value) {
        // The value goes in as a text node, so characters such as < or & are escaped when the
        // document is serialized.
        Element newElem = doc.createElement(name);
        newElem.appendChild(doc.createTextNode(value));
        parentElem.appendChild(newElem);
    }
}
