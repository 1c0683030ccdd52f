// Stand-in for the platform's creation-panel type options (com.lanvebex.createcontent.models.ENONewType).
package com.lanvebex.createcontent.models;

public class ENONewType {
}
