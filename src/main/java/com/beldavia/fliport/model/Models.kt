/*
 * Holds two default service-agreement texts as compile-time string constants, one for web work and
 * one for animation work. Both are raw triple-quoted strings, so line breaks and spacing are kept
 * exactly as typed, and nothing is trimmed. Because they are const, each use is inlined where it
 * is referenced. Code using them must recompile after an edit to pick up the new text.
 */
package com.beldavia.fliport.model

/** Default service contract template for web services. */
const val DEFAULT_WEBSITE_CONTRACT = """SERVICE AGREEMENT — BRIGHTVALE MOTION WORKS (WEB SERVICES)

This Service Agreement ("Agreement") is entered into between Brightvale Motion Works ("Studio") and the Client identified during onboarding.

1. SCOPE OF SERVICES
The Studio agrees to provide website design, development, and related digital services as outlined in the agreed project brief.

2. PAYMENT TERMS
Invoices are payable within 14 days of issuance. A 50% deposit is required before project commencement. Late payments may attract a 2% monthly interest charge.

3. INTELLECTUAL PROPERTY
Upon full payment, ownership of the completed website and design assets transfers to the Client. Third-party plugins, themes, or libraries remain subject to their respective licenses.

4. REVISIONS
Each project includes up to three (3) rounds of design revisions. Development change requests beyond the agreed scope will be quoted separately.

5. HOSTING & MAINTENANCE
The Studio may offer ongoing hosting and maintenance packages. These are billed separately and detailed in a separate addendum if applicable.

6. CONFIDENTIALITY
Both parties agree to keep proprietary business information, project details, and financial terms strictly confidential.

7. TERMINATION
Either party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.

8. LIMITATION OF LIABILITY
The Studio's liability is limited to the total fees paid for the specific project in question.

9. GOVERNING LAW
This Agreement is governed by the laws of the Republic of Zambia.

By signing, the Client confirms they have read and agree to these terms."""

/**
 * Animation counterpart of the web template above: it shares the payment, confidentiality,
 * termination, liability and governing-law clauses word for word. Its scope, revisions and
 * intellectual-property clauses differ, and its fifth section covers delivery formats instead of
 * hosting, so a change to a shared clause must be copied into both strings. The text starts right
 * after the opening quotes and has no trimIndent call, so any indentation added to these lines
 * would appear in the agreement itself.
 */
const val DEFAULT_ANIMATION_CONTRACT = """SERVICE AGREEMENT — BRIGHTVALE MOTION WORKS

This Service Agreement ("Agreement") is entered into between Brightvale Motion Works ("Studio") and the Client identified during onboarding.

1. SCOPE OF SERVICES
The Studio agrees to provide animation and digital creative services as mutually agreed upon per project. All deliverables will be outlined in individual project briefs.

2. PAYMENT TERMS
Invoices are payable within 14 days of issuance. A 50% deposit is required before project commencement. Late payments may attract a 2% monthly interest charge.

3. INTELLECTUAL PROPERTY
Upon full payment, ownership of final animation deliverables transfers to the Client. The Studio retains the right to showcase work in its portfolio unless otherwise agreed in writing.

4. REVISIONS
Each project includes up to three (3) rounds of revisions. Additional revisions will be billed at the Studio's standard hourly rate.

5. DELIVERY FORMATS
Final animation files will be delivered in MP4 (H.264), and source files may be provided at an additional fee. Delivery timelines are agreed upon at project kick-off.

6. CONFIDENTIALITY
Both parties agree to keep proprietary business information, project details, and financial terms strictly confidential.

7. TERMINATION
Either party may terminate the agreement with 14 days' written notice. Work completed up to the termination date will be invoiced accordingly.

8. LIMITATION OF LIABILITY
The Studio's liability is limited to the total fees paid for the specific project in question.

9. GOVERNING LAW
This Agreement is governed by the laws of the Republic of Zambia.

By signing, the Client confirms they have read and agree to these terms."""
