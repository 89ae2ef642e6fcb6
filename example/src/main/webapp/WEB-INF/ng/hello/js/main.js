define([], function () {
    return { applet: "%e{ng.name}", environment: "%p{environment}" };
});
