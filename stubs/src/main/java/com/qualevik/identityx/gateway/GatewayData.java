/*
 * Stand-in for the device gateway server: the data file it reads at start (gateway-data.xml on
 * the class path), which gives what no request creates: service providers, policies, the
 * enrollment policy (and one per profile id), pending transactions and sponsorships per profile
 * id, other devices of a profile id, provider codes.
 * The file's own header comment describes the format.
 */
package com.qualevik.identityx.gateway;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

final class GatewayData {

    static final String RESOURCE = "/gateway-data.xml";

    static final class Provider {
        String id;
        String name;
        String icon;
    }

    static final class Policy {
        String id;
        String description;
        /** "OTP" makes a verified transaction return a one-time password. */
        String returnType;
        /** Elements sent as they are in each TransactionInfo of this policy. */
        Map<String, String> fields = new LinkedHashMap<String, String>();

        boolean flag(String name) {
            return "true".equalsIgnoreCase(fields.get(name));
        }
    }

    /** A transaction or (with a code) a sponsorship, as the file gives it. */
    static final class Item {
        String id;
        String profile;
        String provider;
        String policy;
        String description;
        String code;
        int age;
        int expires;
    }

    /** A profile's other device (phone or tablet), enrolled before the server's start. */
    static final class Device {
        String id;
        String profile;
        String make;
        String model;
    }

    /** An enrollment policy and its provider. */
    static final class Enrollment {
        String policy;
        String provider;
    }

    static final class Merchant {
        String code;
        String provider;
        String policy;
    }

    Map<String, Provider> providers = new LinkedHashMap<String, Provider>();
    Map<String, Policy> policies = new LinkedHashMap<String, Policy>();
    Map<String, Merchant> merchants = new LinkedHashMap<String, Merchant>();
    List<Item> transactions = new ArrayList<Item>();
    List<Item> sponsorships = new ArrayList<Item>();
    List<Device> devices = new ArrayList<Device>();
    /** Enrollments: the default one under "", and one for a profile id under that id. */
    Map<String, Enrollment> enrollments = new LinkedHashMap<String, Enrollment>();

    static GatewayData load() throws Exception {
        InputStream in = GatewayData.class.getResourceAsStream(RESOURCE);
        if (in == null) {
            throw new IOException(RESOURCE + " is not on the class path");
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setCoalescing(true);
            Document doc = dbf.newDocumentBuilder().parse(in);
            GatewayData data = new GatewayData();
            data.read(doc.getDocumentElement());
            return data;
        } finally {
            in.close();
        }
    }

    private void read(Element root) throws IOException {
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (!(n instanceof Element)) {
                continue;
            }
            Element e = (Element) n;
            String tag = e.getTagName();
            if ("provider".equals(tag)) {
                Provider p = new Provider();
                p.id = e.getAttribute("id");
                p.name = attr(e, "name", p.id);
                String color = attr(e, "color", null);
                if (color != null) {
                    p.icon = QRCodeImage.square(Integer.parseInt(color.replace("#", ""), 16), 48);
                }
                providers.put(p.id, p);
            } else if ("enrollment".equals(tag)) {
                Enrollment en = new Enrollment();
                en.policy = e.getAttribute("policy");
                en.provider = e.getAttribute("provider");
                enrollments.put(e.getAttribute("profile"), en);
            } else if ("policy".equals(tag)) {
                Policy p = new Policy();
                p.id = e.getAttribute("id");
                p.description = attr(e, "description", null);
                p.returnType = attr(e, "returnType", null);
                for (Node f = e.getFirstChild(); f != null; f = f.getNextSibling()) {
                    if (f instanceof Element) {
                        p.fields.put(((Element) f).getTagName(), f.getTextContent().trim());
                    }
                }
                policies.put(p.id, p);
            } else if ("transaction".equals(tag) || "sponsorship".equals(tag)) {
                Item item = new Item();
                item.id = e.getAttribute("id");
                item.profile = e.getAttribute("profile");
                item.provider = e.getAttribute("provider");
                item.policy = attr(e, "policy", null);
                item.description = attr(e, "description", null);
                item.code = attr(e, "code", null);
                item.age = Integer.parseInt(attr(e, "age", "1"));
                item.expires = Integer.parseInt(attr(e, "expires", "1440"));
                ("transaction".equals(tag) ? transactions : sponsorships).add(item);
            } else if ("device".equals(tag)) {
                Device d = new Device();
                d.id = e.getAttribute("id");
                d.profile = e.getAttribute("profile");
                d.make = attr(e, "make", null);
                d.model = attr(e, "model", null);
                devices.add(d);
            } else if ("merchant".equals(tag)) {
                Merchant m = new Merchant();
                m.code = e.getAttribute("code");
                m.provider = e.getAttribute("provider");
                m.policy = e.getAttribute("policy");
                merchants.put(m.code, m);
            }
        }
    }

    /** The enrollment offered for a profile id: its own, or the default. */
    Enrollment enrollment(String profile) {
        Enrollment own = enrollments.get(profile);
        return own != null ? own : enrollments.get("");
    }

    private static String attr(Element e, String name, String otherwise) {
        return e.hasAttribute(name) ? e.getAttribute(name) : otherwise;
    }
}
