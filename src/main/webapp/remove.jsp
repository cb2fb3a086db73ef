<html><head><title>Unsubscribe</title></head>
<body><h1>Unsubscribe</h1><p class="error">${error_message}</p></body></html>
