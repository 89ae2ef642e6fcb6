console.log("applet %e{ng.name} of %e{ng.owner} started on %p{environment}");
