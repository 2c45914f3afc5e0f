(:
 : Policy Manager module for XQuery assertions, imported with
 :     import module namespace pm = "http://ixretia.com/2005/10/soa/policy/validation/xquery";
 : Its functions report the outcome of the assertion for the validated source through the Java
 : callbacks of XQueryAssertionValidator.PMCallbacks, bound to the namespace of the validation dialects.
 :)
module namespace pm = "http://ixretia.com/2005/10/soa/policy/validation/xquery";

declare namespace v = "http://ixretia.com/2005/10/soa/policy/validation";
declare namespace jt = "http://saxon.sf.net/java-type";

(: The assertion holds for the validated source. :)
declare function pm:assertionOK() as xs:string {
    v:assertionOK()
};

(: The assertion does not apply to the validated source. :)
declare function pm:assertionNotApplicable() as xs:string {
    v:assertionNotApplicable()
};

(: The assertion fails; $hint is a text or the result of pm:l10n(). :)
declare function pm:assertionFailed($hint) as xs:string {
    if ($hint instance of jt:org.hp.ixretia.localization.L10n)
    then v:assertionFailed($hint treat as jt:org.hp.ixretia.localization.L10n)
    else v:assertionFailed(string($hint))
};

(: The assertion fails at $node: its XPointer and line are reported. :)
declare function pm:assertionFailed($hint, $node as node()?) as xs:string {
    if ($hint instance of jt:org.hp.ixretia.localization.L10n)
    then v:assertionFailed($hint treat as jt:org.hp.ixretia.localization.L10n, $node)
    else v:assertionFailed(string($hint), $node)
};

(: The assertion fails at $node with the error code $code. :)
declare function pm:assertionFailed($hint, $node as node()?, $code as xs:QName) as xs:string {
    if ($hint instance of jt:org.hp.ixretia.localization.L10n)
    then v:assertionFailed($hint treat as jt:org.hp.ixretia.localization.L10n, $node, $code)
    else v:assertionFailed(string($hint), $node, $code)
};

(: Message $key of the assertion definition (pm:message), with arguments {0}, {1}, {2}. :)
declare function pm:l10n($key as xs:string) {
    v:l10n($key)
};

declare function pm:l10n($key as xs:string, $arg0) {
    v:l10n($key, $arg0)
};

declare function pm:l10n($key as xs:string, $arg0, $arg1) {
    v:l10n($key, $arg0, $arg1)
};

declare function pm:l10n($key as xs:string, $arg0, $arg1, $arg2) {
    v:l10n($key, $arg0, $arg1, $arg2)
};
