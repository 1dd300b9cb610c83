/*
 * Builds the AssistStructure trees that an autofill service receives by writing the framework's
 * fields directly through reflection. node and input make leaf fields, root groups them and
 * carries the page's web domain, and structure puts a root into a single window of a given
 * package. contexts turns structures into the FillContexts of a request. Every field node and
 * every context takes a new AutofillId from one static counter, so ids are never repeated within a
 * test run.
 */
package com.weltatro.totp.autofill;

import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.service.autofill.FillContext;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.ViewStructure;
import android.view.autofill.AutofillId;
import android.view.autofill.AutofillValue;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Test helper: builds the AssistStructure that the system hands an autofill service. */
final class Forms {
    /**
     * 0x01 | 0x80, the same 0x81 that the rules test uses for password fields.
     */
    static final int PASSWORD = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
    static final int NUMBER = InputType.TYPE_CLASS_NUMBER;
    /**
     * Static and never reset, so ids keep growing across tests in the same process.
     */
    private static int nextId = 1;

    /**
     * The counter value becomes the AutofillId's view id.
     */
    static AutofillId id() {
        return ReflectionHelpers.callConstructor(AutofillId.class, ClassParameter.from(int.class, nextId++));
    }

    static AssistStructure.ViewNode node(String idEntry, int inputType, String text, String... hints) {
        AssistStructure.ViewNode node = ReflectionHelpers.callConstructor(AssistStructure.ViewNode.class);
        ReflectionHelpers.setField(node, "mAutofillId", id());
        ReflectionHelpers.setField(node, "mAutofillType", View.AUTOFILL_TYPE_TEXT);
        ReflectionHelpers.setField(node, "mIdEntry", idEntry);
        ReflectionHelpers.setField(node, "mInputType", inputType);
        // With no hints, null is stored rather than an empty array.
        ReflectionHelpers.setField(node, "mAutofillHints", hints.length == 0 ? null : hints);
        // A null text leaves the node without an autofill value, as an empty field.
        ReflectionHelpers.setField(node, "mAutofillValue", text == null ? null : AutofillValue.forText(text));
        ReflectionHelpers.setField(node, "mFlags", 0);
        return node;
    }

    /** An input element of a web page. */
    static AssistStructure.ViewNode input(String type, String name, String text) {
        // A web input has no id entry and input type 0, so only its HTML type and name attributes
        // describe it.
        AssistStructure.ViewNode node = node(null, 0, text);
        List<Pair<String, String>> attributes = new ArrayList<>();
        attributes.add(new Pair<>("type", type));
        attributes.add(new Pair<>("name", name));
        ReflectionHelpers.setField(node, "mHtmlInfo", new ViewStructure.HtmlInfo() {
            @Override
            public String getTag() {
                return "input";
            }

            @Override
            public List<Pair<String, String>> getAttributes() {
                return attributes;
            }
        });
        return node;
    }

    /**
     * A root has no autofill id of its own, so it is only a container of children.
     */
    static AssistStructure.ViewNode root(String webDomain, AssistStructure.ViewNode... children) {
        AssistStructure.ViewNode root = ReflectionHelpers.callConstructor(AssistStructure.ViewNode.class);
        ReflectionHelpers.setField(root, "mChildren", children);
        ReflectionHelpers.setField(root, "mWebDomain", webDomain);
        // The scheme is https whenever a domain is given; AutofillTest.submitted overwrites it to
        // test http pages.
        ReflectionHelpers.setField(root, "mWebScheme", webDomain == null ? null : "https");
        return root;
    }

    static AssistStructure structure(String packageName, AssistStructure.ViewNode root) {
        AssistStructure structure = ReflectionHelpers.callConstructor(AssistStructure.class);
        AssistStructure.WindowNode window = ReflectionHelpers.callConstructor(AssistStructure.WindowNode.class);
        ReflectionHelpers.setField(window, "mRoot", root);
        ArrayList<AssistStructure.WindowNode> windows = new ArrayList<>();
        windows.add(window);
        ReflectionHelpers.setField(structure, "mWindowNodes", windows);
        // Only the package part of the component varies, and the activity name is always that
        // package plus ".LoginActivity".
        ReflectionHelpers.setField(structure, "mActivityComponent", new ComponentName(packageName, packageName + ".LoginActivity"));
        // Marks the structure as already holding its data, so AssistStructure does not try to
        // fetch it from another process.
        ReflectionHelpers.setField(structure, "mHaveData", true);
        return structure;
    }

    /** One fill context a screen, oldest first, as the system orders them. */
    static ArrayList<FillContext> contexts(AssistStructure... structures) {
        ArrayList<FillContext> contexts = new ArrayList<>();
        for (AssistStructure structure : structures) {
            // Request ids run 1, 2, ... in the given order, and each context gets a new focused
            // id.
            contexts.add(new FillContext(contexts.size() + 1, structure, id()));
        }
        return contexts;
    }
}
