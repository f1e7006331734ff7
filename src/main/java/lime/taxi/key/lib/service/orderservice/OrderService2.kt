package lime.taxi.key.lib.service.orderservice

/**
 * Order service subtype whose serviceId is always the fixed value 102.
 */
class OrderService2: OrderServiceBase() {
    override val serviceId: Int?
        get() = 102
}
