/*
 * Looks up strings, values, layouts, bitmaps, drawables, color lists, animations, ids and raw
 * streams by name. Every public lookup checks ClientConfig on each call and either resolves the
 * name in the app package or falls back to in-memory maps, classpath files and reflection on
 * DrawableFactory, ColorListFactory and the layout package. In classpath mode loadValues must run
 * before getValue, getText or getString can return anything. Ids given to code-built views come
 * from generateId and are returned again by getId and findViewByName.
 */
package com.garbero.android.ui.resources;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.garbero.android.device.DeviceUtils;
import com.garbero.android.logic.ClientConfig;
import com.garbero.android.ui.resources.layout.BaseLayout;
import com.garbero.android.util.Files;
import com.garbero.android.util.LibLog;
import com.garbero.android.util.Strings;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Serves resources by name in one of two modes, chosen by ClientConfig.usesAndroidResources(). In
 * Android mode names go through getIdentifier in the app package. Otherwise files come from
 * /garbero-res/<type>/<name> on the classpath, and layouts, drawables and color lists are built
 * in code.
 */
public final class ResourceManager {

    private final static String TAG = ResourceManager.class.getSimpleName();
    private DrawableFactory drawableFactory;
    private ColorListFactory colorListFactory;
    private Context context;
    private Resources resources;
    /**
     * Loaded values keyed first by XML tag name (such as "string" or "color") and then by the name
     * attribute.
     */
    private Map<String, Map<String, String>> values;
    /**
     * View ids handed out by generateId, keyed by name; getId reads from this map in classpath
     * mode.
     */
    private Map<String, Integer> identifiers;
    private Random random;

    public Resources getResources() {
        return resources;
    }

    public ResourceManager(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }
        this.context = context;
        this.resources = context.getResources();
        this.random = new Random();
        this.values = new HashMap<String, Map<String, String>>();
        this.identifiers = new HashMap<String, Integer>();
        // The factories are created last and receive this instance, so they can call back into it
        // for values.
        this.drawableFactory = new DrawableFactory(context, this);
        this.colorListFactory = new ColorListFactory(this);
    }

    /**
     * Has no effect in Android mode. In classpath mode it reads
     * /garbero-res/values/<valuesFileName>.xml and merges its entries into the existing maps, so
     * calling it with several files adds to the values already loaded.
     */
    public void loadValues(String valuesFileName) {
        if (!ClientConfig.get().usesAndroidResources()) {
            if ((valuesFileName == null) || (valuesFileName.length() == 0)) {
                throw new IllegalArgumentException("Values file name must not be null or empty.");
            }
            InputStream is = getInternalResourceStream(valuesFileName + ".xml", "values");
            if (is == null) {
                throw new IllegalArgumentException("Values file cannot be found.");
            }
            InputStreamReader reader = new InputStreamReader(is);
            // Parse and read errors are silently ignored.
            try {
                loadValuesFromInputStreamReader(reader);
            } catch (XmlPullParserException ex) {
            } catch (IOException ex) {
            } finally {
                try {
                    reader.close();
                } catch (IOException ex) {
                }
            }
        }
    }

    private void loadValuesFromInputStreamReader(InputStreamReader reader) throws XmlPullParserException, IOException {
        XmlPullParser parser = createXmlPullParser(reader);
        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    // Every start tag except the root "resources" element is taken to be a single
                    // value entry.
                    if (!parser.getName().equals("resources")) {
                        loadValueFromXmlPullParser(parser);
                    }
                    break;
            }
            // loadValueFromXmlPullParser leaves the parser on the entry's end tag (via nextText),
            // so this advances past it.
            eventType = parser.next();
        }
    }

    private XmlPullParser createXmlPullParser(Reader reader) throws XmlPullParserException {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        factory.setNamespaceAware(false);
        XmlPullParser parser = factory.newPullParser();
        parser.setInput(reader);
        return parser;
    }

    private void loadValueFromXmlPullParser(XmlPullParser parser) throws XmlPullParserException, IOException {
        String type = parser.getName();
        String name = parser.getAttributeValue(null, "name");
        // nextText requires the element to contain only text; a child element makes it throw,
        // which ends the whole load.
        String value = parser.nextText();
        if (type.equals("string")) {
            // Only "string" entries are unescaped; other types are stored exactly as written.
            value = Strings.unescapeString(value);
        }
        addResourceValue(type, name, value);
    }

    private void addResourceValue(String type, String name, String value) {
        Map<String, String> map = values.get(type);
        if (map == null) {
            map = new HashMap<String, String>();
            values.put(type, map);
        }
        // A later entry with the same type and name replaces the earlier one.
        map.put(name, value);
    }

    /**
     * Returns the same id for the same name for the life of this instance, so a layout built in
     * code and a later getId lookup agree. New ids are random values from 0 to Integer.MAX_VALUE -
     * 2; Math.abs has no effect on that non-negative range.
     */
    public int generateId(String name) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Name cannot be null or empty");
        }
        Integer id = identifiers.get(name);
        if (id == null) {
            id = Math.abs(random.nextInt(Integer.MAX_VALUE - 1));
            identifiers.put(name, id);
        }
        return id;
    }

    private InputStream getInternalResourceStream(String name, String type) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Resource name must not be null or empty.");
        }
        if ((type == null) || (type.length() == 0)) {
            throw new IllegalArgumentException("Resource types must not be null or empty.");
        }
        // For example, name "strings.xml" with type "values" gives
        // /garbero-res/values/strings.xml, looked up relative to this class's class loader.
        String path = "/garbero-res/" + type + "/" + name;
        return getClass().getResourceAsStream(path);
    }

    private String getInternalTextResource(String name, String type) {
        InputStream is = getInternalResourceStream(name, type);
        return is == null ? null : Files.readAll(is);
    }

    /**
     * Returns null both when the file is missing and when reading it fails; the stream is closed
     * in either read outcome.
     */
    private byte[] getInternalBinaryResource(String name, String type) {
        byte[] bytes = null;
        try {
            InputStream is = getInternalResourceStream(name, type);
            if (is != null) {
                try {
                    bytes = Files.readAllBytes(is);
                } finally {
                    is.close();
                }
            }
        } catch (IOException ex) {
            Log.w(TAG, "Could not read resource @" + type + "/" + name + " from JAR");
        }
        return bytes;
    }

    /**
     * Returns null when an Android layout name is unknown or when the code-built layout class
     * cannot be created.
     */
    public View getLayoutView(String layoutName) {
        if ((layoutName == null) || (layoutName.length() == 0)) {
            throw new IllegalArgumentException("Layout name must not be null or empty");
        }
        View layoutView = null;
        if (ClientConfig.get().usesAndroidResources()) {
            int layoutId = resources.getIdentifier(layoutName, "layout", context.getPackageName());
            if (layoutId > 0) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                layoutView = inflater.inflate(layoutId, null);
            }
        } else {
            layoutView = createLayoutFromCode(layoutName);
        }
        return layoutView;
    }

    private View createLayoutFromCode(String layoutName) {
        // The layout class is expected in the "layout" subpackage of this package, named by
        // camel-casing the layout name and appending "Layout".
        String baseClassName = getClass().getPackage().getName() + ".layout";
        String className = baseClassName + "." + Strings.underscoresToCamelCase(layoutName) + "Layout";
        try {
            Class<?> layoutClass = Class.forName(className);
            Constructor<?>[] constructors = layoutClass.getConstructors();
            // Only the first public constructor is used, and it is called with (Context,
            // ResourceManager), so each layout class must declare a public constructor with
            // exactly those parameters.
            Constructor<?> constructor = constructors[0];
            BaseLayout baseLayout = (BaseLayout) constructor.newInstance(context, this);
            // Any exception thrown inside build() itself is not caught here and reaches the
            // caller.
            return baseLayout.build();
        } catch (SecurityException ex) {
            logLayoutException(className, ex);
        } catch (IllegalArgumentException ex) {
            logLayoutException(className, ex);
        } catch (ClassNotFoundException ex) {
            logLayoutException(className, ex);
        } catch (InstantiationException ex) {
            logLayoutException(className, ex);
        } catch (IllegalAccessException ex) {
            logLayoutException(className, ex);
        } catch (InvocationTargetException ex) {
            logLayoutException(className, ex);
        }

        return null;
    }

    private void logLayoutException(String layoutName, Exception ex) {
        LibLog.e(TAG, ex.getClass().getSimpleName() + " while creating layout '" + layoutName + "'", ex);
    }

    public Bitmap getBitmap(String bitmapName) {
        if ((bitmapName == null) || (bitmapName.length() == 0)) {
            throw new IllegalArgumentException("Bitmap name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            int bitmapId = resources.getIdentifier(bitmapName, "drawable", context.getPackageName());
            if (bitmapId > 0) {
                return BitmapFactory.decodeResource(resources, bitmapId);
            }
        } else {
            // Classpath bitmaps are always PNG files under drawable, named without the extension
            // by callers.
            byte[] bytes = getInternalBinaryResource(bitmapName + ".png", "drawable");
            if (bytes != null) {
                return decodeBitmapFromBytes(bytes);
            }
        }
        return null;
    }

    private Bitmap decodeBitmapFromBytes(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Density fields exist only from API level 4; on older devices the bitmap is decoded at
        // its stored size.
        if (DeviceUtils.supportsApiVersion(4)) {
            options.inScaled = true;
            // The PNG is treated as drawn for a 160 dpi screen and scaled to the device, so a
            // 100-pixel-wide image becomes 150 pixels on a 240 dpi screen.
            options.inDensity = 160;
            options.inTargetDensity = resources.getDisplayMetrics().densityDpi;
        }
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
    }

    public Drawable getDrawable(String drawableName) {
        if ((drawableName == null) || (drawableName.length() == 0)) {
            throw new IllegalArgumentException("Drawable name must not be null or empty");
        }
        Drawable drawable = null;
        if (ClientConfig.get().usesAndroidResources()) {
            int drawableId = resources.getIdentifier(drawableName, "drawable", context.getPackageName());
            if (drawableId > 0) {
                drawable = resources.getDrawable(drawableId);
            }
        } else {
            // A PNG of the same name is tried first; only when none exists is a DrawableFactory
            // getter looked up.
            Bitmap bitmap = getBitmap(drawableName);
            if (bitmap != null) {
                drawable = new BitmapDrawable(bitmap);
            } else {
                drawable = getDrawableFromFactory(drawableName);
            }
        }
        return drawable;
    }

    private Drawable getDrawableFromFactory(String drawableName) {
        Drawable drawable = null;
        Class<?> factoryClass = drawableFactory.getClass();
        try {
            // The camel-cased name is prefixed with "get", so the name must map onto a public
            // no-argument getter of DrawableFactory, such as getRoundedRect. Reflection failures
            // are logged and yield null.
            Method getMethod = factoryClass.getMethod("get" + Strings.underscoresToCamelCase(drawableName));
            drawable = (Drawable) getMethod.invoke(drawableFactory);
        } catch (SecurityException ex) {
            Log.w(TAG, "Could not create drawable '" + drawableName + "'", ex);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Could not create drawable '" + drawableName + "'", ex);
        } catch (NoSuchMethodException ex) {
            Log.w(TAG, "Could not create drawable '" + drawableName + "'", ex);
        } catch (IllegalAccessException ex) {
            Log.w(TAG, "Could not create drawable '" + drawableName + "'", ex);
        } catch (InvocationTargetException ex) {
            Log.w(TAG, "Could not create drawable '" + drawableName + "'", ex);
        }
        return drawable;
    }

    /**
     * Animations are served only from Android resources; in classpath mode this always returns
     * null.
     */
    public Animation getAnimation(String animationName) {
        if ((animationName == null) || (animationName.length() == 0)) {
            throw new IllegalArgumentException("Animation name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            int animationId = resources.getIdentifier(animationName, "anim", context.getPackageName());
            if (animationId > 0) {
                return AnimationUtils.loadAnimation(context, animationId);
            }
        }
        return null;
    }

    public ColorStateList getColorList(String listName) {
        if ((listName == null) || (listName.length() == 0)) {
            throw new IllegalArgumentException("Color list name must not be null or empty");
        }
        ColorStateList list = null;
        if (ClientConfig.get().usesAndroidResources()) {
            int listId = resources.getIdentifier(listName, "color", context.getPackageName());
            if (listId > 0) {
                list = resources.getColorStateList(listId);
            }
        } else {
            list = getColorListFromFactory(listName);
        }
        return list;
    }

    /**
     * Same reflective lookup as getDrawableFromFactory, but on ColorListFactory and returning a
     * ColorStateList.
     */
    private ColorStateList getColorListFromFactory(String listName) {
        ColorStateList list = null;
        Class<?> factoryClass = colorListFactory.getClass();
        try {
            Method getMethod = factoryClass.getMethod("get" + Strings.underscoresToCamelCase(listName));
            list = (ColorStateList) getMethod.invoke(colorListFactory);
        } catch (SecurityException ex) {
            Log.w(TAG, "Could not create color state list '" + listName + "'", ex);
        } catch (IllegalArgumentException ex) {
            Log.w(TAG, "Could not create color state list '" + listName + "'", ex);
        } catch (NoSuchMethodException ex) {
            Log.w(TAG, "Could not create color state list '" + listName + "'", ex);
        } catch (IllegalAccessException ex) {
            Log.w(TAG, "Could not create color state list '" + listName + "'", ex);
        } catch (InvocationTargetException ex) {
            Log.w(TAG, "Could not create color state list '" + listName + "'", ex);
        }
        return list;
    }

    public String getValue(String type, String name) {
        if ((type == null) || (type.length() == 0)) {
            throw new IllegalArgumentException("Resource type must not be null or empty");
        }
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Resource name must not be null or empty");
        }
        if (ClientConfig.get().usesAndroidResources()) {
            int valueId = resources.getIdentifier(name, type, context.getPackageName());
            if (valueId > 0) {
                TypedValue resourceValue = new TypedValue();
                // resolveRefs is false, so a value that points at another resource is not followed
                // before being converted to a string.
                resources.getValue(valueId, resourceValue, false);
                return resourceValue.coerceToString().toString();
            }
        } else {
            Map<String, String> map = values.get(type);
            if (map != null) {
                // Returns null when the type was loaded but the name was not.
                return map.get(name);
            }
        }
        return null;
    }

    public String getText(String stringName) {
        if ((stringName == null) || (stringName.length() == 0)) {
            throw new IllegalArgumentException("String name must not be null or empty");
        }
        String text = null;
        if (ClientConfig.get().usesAndroidResources()) {
            int stringId = resources.getIdentifier(stringName, "string", context.getPackageName());
            if (stringId > 0) {
                text = resources.getString(stringId);
            }
        } else {
            text = getValue("string", stringName);
        }
        return text;
    }

    /**
     * For example, a stored pattern "%d items" with params 3 gives "3 items". The pattern is
     * applied with Formatter's default locale, and a missing string gives null instead of an
     * exception.
     */
    public String getString(String stringName, Object... params) {
        String pattern = getText(stringName);
        String result = null;
        if (pattern != null) {
            Formatter formatter = new Formatter();
            formatter.format(pattern, params);
            result = formatter.toString();
        }
        return result;
    }

    /**
     * Returns 0 when the name is unknown; in classpath mode only names already passed to
     * generateId are known.
     */
    public int getId(String id) {
        if ((id == null) || (id.length() == 0)) {
            throw new IllegalArgumentException("Name must be not null or empty");
        }
        int resourceId = 0;
        if (ClientConfig.get().usesAndroidResources()) {
            resourceId = resources.getIdentifier(id, "id", context.getPackageName());
        } else {
            Integer i = identifiers.get(id);
            if (i != null) {
                resourceId = i.intValue();
            }
        }
        return resourceId;
    }

    /**
     * Unlike the other lookups, an empty or null name returns null instead of throwing, and an
     * unknown name (id 0) skips the search.
     */
    public View findViewByName(View parent, String id) {
        if ((id == null) || (id.length() == 0)) {
            return null;
        }
        View view = null;
        int viewId = getId(id);
        if (viewId > 0) {
            view = parent.findViewById(viewId);
        }
        return view;
    }

    public InputStream getRaw(String name) {
        if ((name == null) || (name.length() == 0)) {
            throw new IllegalArgumentException("Name must not be null or empty");
        }
        InputStream inputStream = null;
        if (ClientConfig.get().usesAndroidResources()) {
            // Android raw resources are identified without a file extension, so only the base name
            // is looked up, while classpath mode uses the full name as the file under raw.
            String baseName = Files.getBaseName(name);
            int id = resources.getIdentifier(baseName, "raw", context.getPackageName());
            if (id > 0) {
                inputStream = resources.openRawResource(id);
            }
        } else {
            inputStream = getInternalResourceStream(name, "raw");
        }
        // The caller owns the returned stream and must close it; null means the resource was not
        // found.
        return inputStream;
    }
}
