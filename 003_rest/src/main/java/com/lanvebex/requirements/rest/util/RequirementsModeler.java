/*
 * Registers the JAX-RS resource classes served under the /resources/trm application path:
 * getServices hands the base class seven service classes, including RequirementsResource from this
 * package, so their @Path routes sit below that root.
 */
package com.lanvebex.requirements.rest.util;

import com.lanvebex.platform.restServices.ModelerBase;
import com.lanvebex.requirements.rest.authoring.TRMAdmin;
import com.lanvebex.requirements.rest.authoring.TRMAuthoring;
import com.lanvebex.requirements.rest.authoring.TRMSwym;
import com.lanvebex.requirements.rest.browsing.TRMBrowsing;
import com.lanvebex.requirements.rest.browsing.TRMGetAttributes;
import com.lanvebex.requirements.rest.browsing.TRMGetStreaming;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/trm")
public class RequirementsModeler extends ModelerBase {

	@Override
	public Class<?>[] getServices() {
		return new Class<?>[] {
				TRMGetAttributes.class,
				TRMGetStreaming.class,
				TRMAuthoring.class,
				TRMBrowsing.class,
                TRMSwym.class,
                RequirementsResource.class,
                TRMAdmin.class
		};
	}
}
