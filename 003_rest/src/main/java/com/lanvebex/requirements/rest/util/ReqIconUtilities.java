/*
 * Resolves the full URL of a small or large type icon for a business object. getIcon wraps the
 * type name in a TypeIcon and asks ENOResourcesServices for the icon of that single object at the
 * matching size. getIconFullUrl then resolves that icon against the platform public URL.
 * ReqTypeToIconUrl memoizes those URLs per type name for one context and one icon size.
 */
package com.lanvebex.requirements.rest.util;

import com.lanvebex.basicServicesClasses.ENONavUtils;
import com.lanvebex.basicServicesClasses.ENOResourcesServices;
import com.lanvebex.basicServicesClasses.ENOResourcesServices.IconSizeBase;
import com.lanvebex.basicServicesClasses.beans.Icon;
import com.lanvebex.basicServicesClasses.itf.ObjectWrapperAbstract;
import com.lanvebex.platform.restServices.DiscoveryServices;
import com.lanvebex.requirements.ReqCodeHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import matrix.db.Context;

public class ReqIconUtilities {

	public enum IconType {
		SMALL,
		LARGE
	}


	/**
	 * Get the icon URL of a given type.
	 * 
	 * @throws Exception matrix context errors
	 */
	public static String getIconFullUrl(Context ctx, String iconableId, String typeName, IconType iconType)
			throws Exception {
		// REQUIRE
		Objects.requireNonNull(ctx);
		Objects.requireNonNull(iconableId);
		Objects.requireNonNull(typeName);
		
		// ENSURE
		String iconFullUrl = null;
		
		// A null iconType is not rejected: asIconSizeBase returns empty, getIcon returns null, and
		// this method returns null.
		Icon typeIcon = getIcon(ctx, iconableId, typeName, iconType);
		if (Objects.nonNull(typeIcon)) {

			// The public URL is fetched only when an icon was found; a missing icon yields null.
			final String publicUrl = DiscoveryServices.getPublicURL(ctx);
			if (IconType.SMALL == iconType) {
				iconFullUrl = typeIcon.getSmallUrl(publicUrl);
			} else {
				if (IconType.LARGE == iconType) {
					iconFullUrl = typeIcon.getLargeUrl(publicUrl);
				}
			}
		}

		return iconFullUrl;
	}

	/**
	 * Provide icon URLs from requirement types, fast: use cache.
	 */
	public static class ReqTypeToIconUrl {

        /**
         * The cache belongs to the instance and is keyed only by type name, so for a type already
         * seen, the iconableId of later calls is ignored.
         */
        public ReqTypeToIconUrl(Context ctx, IconType iconType) {
			Objects.requireNonNull(ctx);
			Objects.requireNonNull(iconType);

            this.ctx = ctx;
            this.iconType = iconType;
        }

        public String get(
			String iconableId,
			String typeName
		) throws Exception {
			ReqCodeHelpers.requireNonNullAndNonEmpty(iconableId);
			ReqCodeHelpers.requireNonNullAndNonEmpty(typeName);

			// Testing containsKey rather than checking for null means a null URL is cached too,
			// and the lookup is not retried for that type.
			if (typeToIconUrl.containsKey(typeName)) {
				return typeToIconUrl.get(typeName);
			}
			// else

			final String iconUrl = ReqIconUtilities.getIconFullUrl(
				ctx,
				iconableId,
				typeName,
				iconType
			);

			typeToIconUrl.put(typeName, iconUrl);
			return iconUrl;
		}


		// PRIVATE
		private final Context ctx;
		private final IconType iconType;
		private final Map<String, String> typeToIconUrl = new HashMap<>();
	}



	/**
	 * Get an icon either in SMALL either LARGE format
	 */
	private static Icon getIcon(Context ctx, String iconableId, String typeName, IconType iconType) {
		Icon icon = null;

		Optional<IconSizeBase> iconSizeBase = asIconSizeBase(iconType);
		if (iconSizeBase.isPresent()) {
			// A one-entry map for this single object; the icon is read back under the same id and
			// is null if the service returns none for it.
			Map<String, ObjectWrapperAbstract> iconableIdToType = new HashMap<>();
			iconableIdToType.put(iconableId, new TypeIcon(typeName));
	
			Map<String, Icon> idToIcon = ENOResourcesServices.getIcons(
				ctx,
				iconableIdToType,
				ENONavUtils.ElementType.BUSINESSOBJECT,
				iconSizeBase.get()
			);

			icon = idToIcon.get(iconableId);
		}
		
		return icon;
	}


	private static Optional<IconSizeBase> asIconSizeBase(IconType iconType) {
		if (IconType.SMALL == iconType) {
			return Optional.of(IconSizeBase.SMALL);
		}
		// else:
		if (IconType.LARGE == iconType) {
			return Optional.of(IconSizeBase.LARGE);
		}
		// else:
		return Optional.empty();
	}


	private static class TypeIcon extends ObjectWrapperAbstract {

		TypeIcon(String typeName) {
			super(typeName);
		}

		/**
		 * Reports no attribute values for any attribute name; only the type name given to the
		 * super constructor describes the object.
		 */
		@Override
		public List<String> getAttribute(String attributeName) {
			return new ArrayList<String>();
		}
	}

}
